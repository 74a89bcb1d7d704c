/*
 * Sends remote-config telemetry and reads shared state through TRouter, which resolves the
 * analytics module by path at run time. The three track methods each build a properties JSONObject
 * and send a "track" action to "/thinkingdata/analytic" with the app id and fixed routing ints.
 * They swallow every exception, so a missing analytics module or bad JSON never reaches the
 * caller. The provider path yields an IAnalyticsProvider used for time and analytics properties.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import org.json.JSONObject;

public final class RemoteConfigAnalytics {

    /**
     * Returns null instead of throwing when routing fails, so callers must null-check it, as
     * buildRequestParams in RemoteConfigUtils does.
     */
    public static IAnalyticsProvider getAnalyticsProvider() {
        IAnalyticsProvider provider;
        try {
            provider = (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        } catch (Exception e) {
            provider = null;
        }
        return provider;
    }

    /**
     * Reports a failed pull. The failure code sits inside a nested "#rcc_pull_result" object with
     * is_pull_success false. The event name matches trackPullSuccess, but business_type here is
     * "1".
     */
    public static void trackPullFailure(String appId, int code) {
        try {
            JSONObject properties = new JSONObject();
            JSONObject pullResult = new JSONObject();
            pullResult.put("business_type", "1");
            pullResult.put("is_pull_success", false);
            pullResult.put("pull_fail_code", code);

            properties.put("#rcc_pull_result", pullResult);

            TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                    .withString("eventName", "te_ops_client_debug_test")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 2)
                    .navigation();

        } catch (Exception e) {
        }
    }

    /**
     * Unlike the pull events, the properties are flat, with no nested result object, and
     * trackDebugType is 0. parseResponse calls this with riskType "1" when the signature does not
     * match.
     */
    public static void trackRiskRecord(String appId, String riskType) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("#ops_risk_type", riskType);
            properties.put("#ops_business_type", "2");

            TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                    .withString("eventName", "te_ops_client_risk_record")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 0)
                    .navigation();

        } catch (Exception e) {
        }
    }

    /**
     * The given response object is embedded whole under ops_config_content, so the event grows
     * with the response size.
     */
    public static void trackPullSuccess(String appId, JSONObject response) {
        try {
            JSONObject properties = new JSONObject();
            JSONObject pullResult = new JSONObject();
            pullResult.put("business_type", "2");
            pullResult.put("is_pull_success", true);
            pullResult.put("ops_config_content", response);

            properties.put("#rcc_pull_result", pullResult);

            TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                    .withString("eventName", "te_ops_client_debug_test")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 2)
                    .navigation();

        } catch (Exception e) {
        }
    }

    /**
     * Uses the first element of the provider's timestamp pair and falls back to the device clock
     * only when the provider is null. Routing exceptions are not caught here, unlike in
     * getAnalyticsProvider.
     */
    public static long getServerTimeMillis() {
        IAnalyticsProvider provider = (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        long timestamp;
        if (provider != null) {
            timestamp = provider.getCurrentTimeStamp().first;
        } else {
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }

}
