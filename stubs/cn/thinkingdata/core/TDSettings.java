// Stand-in for the core library of the SDK's maker (not part of this project).
// Plain settings that the analytics side hands to the SDK parts it starts.
package cn.thinkingdata.core;

import org.json.JSONObject;

public class TDSettings {
    public String appId;
    public String serverUrl;
    /** Extra parameters to send along with config fetches; may be null. */
    public JSONObject rccFetchParams;
    public boolean enableLog;
}
