/*
 * Robolectric tests of NativeTikTokTrackHandler, checked through the events recorded by
 * TikTokBusinessSdk and PAGSdk: initialization, purchase and custom events, and ad revenue, which
 * goes to both sides. Both keep their records in static lists, so each test starts by clearing
 * them.
 */
package SelviRel.Platform.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeTikTokTrackHandlerTest {
    private final NativeTikTokTrackHandler handler = new NativeTikTokTrackHandler();

    @Before
    public void clear() {
        // Static lists outlive a test; clearing keeps indices such as get(0) pointing at this
        // test's events.
        TikTokBusinessSdk.trackedEvents.clear();
        PAGSdk.adRevenues.clear();
    }

    @Test
    public void initializeStartsTrackingThenPurchaseIsTracked() {
        Context context = RuntimeEnvironment.getApplication();
        handler.initialize(context, "tt-id", false, true);
        // Idling the main looper lets the work that initialize posts there run before tracking is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TikTokBusinessSdk.tracking);
        // The config's appId is the fixed string asserted here, not the "tt-id" passed in.
        assertEquals("seafood.tycoon.inc.idle.dovi", TikTokBusinessSdk.config.appId);

        // A null currency is sent as USD; the remaining arguments map to value, product_id and
        // iap_type.
        handler.sendInAppPurchase(1.5, null, "gems", "consumable");
        TTBaseEvent event = TikTokBusinessSdk.trackedEvents.get(0);
        assertEquals("th_in_app_purchase", event.eventName);
        assertEquals(Map.of("currency", "USD", "value", 1.5, "iap_type", "consumable", "product_id", "gems"), event.properties);
    }

    @Test
    public void sendEventPassesAttrsAndMalformedJsonSendsNone() {
        handler.sendEvent("level_up", "{\"level\":3}");
        // Malformed attrs still send the event, with no properties, and do not throw.
        handler.sendEvent("broken", "{not json");
        assertEquals(Map.of("level", 3), TikTokBusinessSdk.trackedEvents.get(0).properties);
        assertEquals("broken", TikTokBusinessSdk.trackedEvents.get(1).eventName);
        assertTrue(TikTokBusinessSdk.trackedEvents.get(1).properties.isEmpty());
    }

    @Test
    public void adIlrdReachesPangleOnlyAfterInitWithMediationMapped() throws Exception {
        // Before PAGSdk reports init success, no ad revenue reaches it.
        PAGSdk.setInitSuccess(false);
        handler.sendAdIlrd(0.1, "USD", "max", "AppLovin", "p", "Banner", "u", "pl", "US");
        assertTrue(PAGSdk.adRevenues.isEmpty());

        PAGSdk.setInitSuccess(true);
        // The mediation name matches regardless of case: "MAX" maps to the platform string
        // asserted below, while "admob" passes through unchanged.
        handler.sendAdIlrd(0.1, "USD", "MAX", "AppLovin", "p", "Banner", "u", "pl", "US");
        handler.sendAdIlrd(0.2, null, "admob", null, "p", "banner", null, null, null);
        assertEquals("applovin_max_sdk", PAGSdk.adRevenues.get(0).getString("device_ad_mediation_platform"));
        assertEquals("banner", PAGSdk.adRevenues.get(0).getString("ad_format"));
        assertEquals("admob", PAGSdk.adRevenues.get(1).getString("device_ad_mediation_platform"));
        // The second entry expects "unknown" for ad_format, although the call passed "banner".
        assertEquals("unknown", PAGSdk.adRevenues.get(1).getString("ad_format"));
        // Three calls and three tracked events: the call made before PAGSdk init was still tracked
        // on the TikTok side.
        assertEquals(3, TikTokBusinessSdk.trackedEvents.size());
        // Nulls in the last call: currency becomes USD, the ad unit the text "null", and the
        // network name empty.
        assertEquals(Map.of("mediation", "admob", "currency", "USD", "value", 0.2, "adunit_id", "null",
                "network_name", "", "network_placement_id", "p"), TikTokBusinessSdk.trackedEvents.get(2).properties);
        // Restores init failure, since PAGSdk keeps it across tests.
        PAGSdk.setInitSuccess(false);
    }
}
