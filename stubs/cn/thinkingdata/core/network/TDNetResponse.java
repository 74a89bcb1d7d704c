// Stand-in for the core library of the SDK's maker (not part of this project).
// What an HTTP exchange gave back: status code, body text, headers and status message.
package cn.thinkingdata.core.network;

import java.util.List;
import java.util.Map;

public final class TDNetResponse {
    public int statusCode;
    /** The body as UTF-8 text (the error body for a non-2xx answer); "" when there is none. */
    public String responseData;
    /** Header name (looked up without regard to case) to its values. */
    public Map<String, List<String>> responseHeaders;
    /** The status line's message, e.g. "OK". */
    public String msg;
}
