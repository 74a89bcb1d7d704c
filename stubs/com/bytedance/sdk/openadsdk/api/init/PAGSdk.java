// Stand-in for the Pangle ad SDK's entry (an ad service), which no registry here serves. The
// caller's side sets whether its init succeeded; it keeps and logs the ad revenue it is given.
package com.bytedance.sdk.openadsdk.api.init;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PAGSdk {
    private static boolean initSuccess;
    public static final List<JSONObject> adRevenues = new ArrayList<>();

    public static void setInitSuccess(boolean success) {
        initSuccess = success;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void setAdRevenue(JSONObject revenue) {
        Log.d("PangleStub", "setAdRevenue " + revenue);
        adRevenues.add(revenue);
    }
}
