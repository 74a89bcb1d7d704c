// Stand-in for the core library of the SDK's maker (not part of this project).
// What the analytics side offers to other SDK parts (registered as a provider with TRouter).
package cn.thinkingdata.core.router.provider;

import android.util.Pair;

import java.util.Map;

public interface IAnalyticsProvider {
    /** The login (account) id of the app, or "" / null when none. */
    String getLoginId(String appId);

    String getDistinctId(String appId);

    /** first: the current time in ms; second: whether that time was calibrated from a server. */
    Pair<Long, Boolean> getCurrentTimeStamp();

    /** The analytics side's properties of the app (e.g. "#zone_offset", "#install_time"). */
    Map<String, Object> getAnalyticsProperties(String appId);
}
