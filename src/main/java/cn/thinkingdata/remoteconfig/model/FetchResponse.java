/*
 * Plain mutable holder with public fields and no checks; fields never set stay 0 or null.
 */
package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

/**
 * One answer of the remote-config server, as parseResponse reads it: code and msg from the
 * envelope, the unzipped data, and the server timestamp header in ms.
 */
public final class FetchResponse {
    public int code;
    public String msg;
    public JSONObject data;
    public long timestamp;
}
