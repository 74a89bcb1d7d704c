/*
 * Robolectric tests of the Android platform helper: toast text, a crash posted to the UI thread,
 * notch and status bar checks, the choice of store link and the install referrer callbacks. Each
 * test calls the helper's static methods with a fully set-up activity and reads the outcome from
 * Robolectric shadows. The helper's static hasExecuteNotch is set by reflection around the notch
 * case.
 */
package Assets.InstallReferrerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;

import engine.GameEngineActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidTest {
    /**
     * Created, started and resumed for each test, since JUnit builds a new instance for every test
     * method.
     */
    private final GameEngineActivity activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();

    @Test
    public void toastCrashNotchAndStatusBar() throws Exception {
        Android.showToast(activity, "hi", false);
        // ShadowToast records the latest toast, so its text can be read without showing any UI.
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // crash is called off the main thread, and joining first makes sure whatever it posts is
        // queued before the looper is idled.
        Thread engine = new Thread(() -> Android.crash(activity));
        engine.start();
        engine.join();
        try {
            // Idling the main looper runs the posted work, which must throw; reaching fail means
            // nothing threw.
            shadowOf(Looper.getMainLooper()).idle();
            fail("crash must throw on the UI thread");
        } catch (RuntimeException e) {
            assertEquals("Test Exception from Java", e.getMessage());
        }

        // The default device reports no notch but a positive status bar height.
        assertFalse(Android.hasNotch(activity));
        assertTrue(Android.getStatusBarHeight(activity) > 0);

        // a device of the maker whose cutout spec is a system string
        ReflectionHelpers.setStaticField(Android.class, "hasExecuteNotch", false);
        // ShadowBuild changes the manufacturer for the rest of this test; hasExecuteNotch was set
        // back to false just before, so the next hasNotch result depends on this device.
        ShadowBuild.setManufacturer("samsung");
        Resources res = activity.getResources();
        // An Activity whose resources answer every getString with a fixed cutout path, so
        // whichever string id the check reads is non-empty.
        Activity samsung = new Activity() {
            @Override
            public Resources getResources() {
                // Reuses the real assets, metrics and configuration, so only the string lookup
                // differs.
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "M 0,0 H 40 V 40 H 0 Z";
                    }
                };
            }
        };
        assertTrue(Android.hasNotch(samsung));
        // Set back to false, so no later test sees the value this one left.
        ReflectionHelpers.setStaticField(Android.class, "hasExecuteNotch", false);
    }

    @Test
    public void openAppStoreUsesMarketLinkElseWebPage() {
        String market = "market://details?id=game.pkg";
        String web = "https://play.google.com/store/apps/details?id=game.pkg";
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // only URIs registered through handle can be started.
        shadowOf(activity.getApplication()).checkActivities(true);
        // At first only the web page resolves, so openAppStore must fall back to it.
        handle(web);
        Android.openAppStore(activity, "game.pkg");
        // getNextStartedActivity removes the recorded intent, so the second assertion sees only
        // the second start.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the market link resolves as well, it is the one started.
        handle(market);
        Android.openAppStore(activity, "game.pkg");
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a view activity for exactly this URI with the shadow package manager, so that
     * intent resolves; the package and class only need to be present.
     */
    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void installReferrerSuccessOrFailedWhenUnavailable() {
        // Callback results in call order, "failed" standing for each onFailed.
        List<String> results = new ArrayList<>();
        Android.InstallReferrerCallback callback = new Android.InstallReferrerCallback() {
            public void onSuccess(String installReferrer) { results.add(installReferrer); }
            public void onFailed() { results.add("failed"); }
        };
        // The client's static store answers are set before each call: a referrer gives success.
        InstallReferrerClient.setStoreReferrer("utm_source=ads");
        Android.requestInstallReferrer(activity, callback);
        // No referrer gives failed.
        InstallReferrerClient.setStoreReferrer(null);
        Android.requestInstallReferrer(activity, callback);
        // An error response gives failed as well; it is reset afterwards so other tests start
        // without it.
        InstallReferrerClient.setStoreResponse(InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR);
        Android.requestInstallReferrer(activity, callback);
        InstallReferrerClient.setStoreResponse(null);

        // The main looper is never idled before this check, so each callback ran inside its own
        // request call.
        assertEquals(List.of("utm_source=ads", "failed", "failed"), results);
    }
}
