/*
 * Builds the game activity under Robolectric and calls each platform helper the engine uses once,
 * printing what the shadows recorded: the theme and stored activity after Injection.Start, a
 * toast, a crash raised from another thread, the store link, the install referrer, the AdsUmp
 * consent calls, and the event, ad revenue and purchase calls of NativeTikTokTrackHandler. Several
 * library classes expose static fields that the run reads back, such as trackedEvents and
 * adRevenues, and static setters such as setStoreReferrer and setInitSuccess that set up what the
 * helpers will find.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import Assets.InstallReferrerImpl.Android;
import MelvaVan.Platform.Android.AdsUmp;
import SelviRel.Platform.Android.NativeTikTokTrackHandler;

import com.android.installreferrer.api.InstallReferrerClient;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.tiktok.TikTokBusinessSdk;
import com.valralor.Injection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Plays the game engine: makes its activity and calls each engine-called job once. */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    static void print(String line) {
        System.out.println("[engine] " + line);
    }

    @Test
    public void run() throws Exception {
        GameEngineActivity activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();
        // A fixed ANDROID_ID so helpers that read it get a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-android-id");

        // The theme is read before and after Injection.Start to show whether that call replaced
        // it.
        print("theme before Injection.Start: 0x" + Integer.toHexString(shadowOf(activity).callGetThemeResId())
                + " (Theme.NoTitleBar 0x" + Integer.toHexString(android.R.style.Theme_NoTitleBar) + ")");
        Injection.Start(activity);
        print("Injection.Start: theme 0x" + Integer.toHexString(shadowOf(activity).callGetThemeResId())
                + ", GameActivity kept " + (Injection.GameActivity == activity) + ", MikaCybertron loaded (Theme.Material.NoActionBar 0x"
                + Integer.toHexString(android.R.style.Theme_Material_NoActionBar) + ")");

        Android.showToast(activity, "Hello from the engine", true);
        print("showToast: " + ShadowToast.getTextOfLatestToast());
        // crash is called off the main thread and joined; what it posts to the main looper runs
        // inside idle(), where a RuntimeException is caught and its message printed.
        Thread engineThread = new Thread(() -> Android.crash(activity));
        engineThread.start();
        engineThread.join();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            print("crash: UI thread got \"" + e.getMessage() + "\"");
        }
        // With checkActivities on, startActivity fails for intents nothing resolves, so only the
        // browser entry registered below can take a store link.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "example.browser";
        browser.activityInfo.name = "example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())), browser);
        Android.openAppStore(activity, activity.getPackageName());
        print("openAppStore (no store app): " + shadowOf(activity).getNextStartedActivity().getData());
        // Sets the referrer string before the request so the callback has a value to report.
        InstallReferrerClient.setStoreReferrer("utm_source=example&utm_medium=cpc");
        Android.requestInstallReferrer(activity, new Android.InstallReferrerCallback() {
            public void onSuccess(String installReferrer) { print("requestInstallReferrer: onSuccess " + installReferrer); }
            public void onFailed() { print("requestInstallReferrer: onFailed"); }
        });
        print("hasNotch: " + Android.hasNotch(activity) + ", getStatusBarHeight: " + Android.getStatusBarHeight(activity));

        AdsUmp.request(activity, true, new AdsUmp.RequestCallback() {
            public void onComplete(int consentStatus) { print("AdsUmp.request(debug): onComplete status " + consentStatus); }
            public void onError(int errorCode) { print("AdsUmp.request(debug): onError " + errorCode); }
        });
        print("AdsUmp.isUmpRequired: " + AdsUmp.isUmpRequired(activity));
        AdsUmp.loadAndShowForm(activity, (required, canRequestAfter, cannotBefore, obtainedBefore, status) ->
                print("AdsUmp.loadAndShowForm: required " + required + ", canRequestAdsAfter " + canRequestAfter
                        + ", cannotRequestBefore " + cannotBefore + ", consentObtainedBefore " + obtainedBefore + ", status " + status));
        AdsUmp.showUmp(activity);
        // Takes the newest line logged under UmpStub; throws if none was logged.
        print("AdsUmp.showUmp: " + ShadowLog.getLogsForTag("UmpStub").get(ShadowLog.getLogsForTag("UmpStub").size() - 1).msg);
        AdsUmp.resetUmp(activity);
        print("AdsUmp.resetUmp: isUmpRequired now " + AdsUmp.isUmpRequired(activity));
        AdsUmp.request(activity, false, new AdsUmp.RequestCallback() {
            public void onComplete(int consentStatus) { print("AdsUmp.request: onComplete status " + consentStatus); }
            public void onError(int errorCode) { print("AdsUmp.request: onError " + errorCode); }
        });
        // Writes the TC string into the package's default preferences file; the next line prints
        // what getTCString finds.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("IABTCF_TCString", "CPexampleTCString").commit();
        print("AdsUmp.getTCString: " + AdsUmp.getTCString(activity));

        NativeTikTokTrackHandler tiktok = new NativeTikTokTrackHandler();
        tiktok.initialize(activity, "example-tt-app-id", true, true);
        // Idles the main looper so work that initialize posted there has run before config and
        // tracking are read.
        shadowOf(Looper.getMainLooper()).idle();
        print("TikTok initialize: config " + TikTokBusinessSdk.config + ", tracking " + TikTokBusinessSdk.tracking);
        tiktok.sendEvent("level_up", "{\"level\":3,\"stage\":\"reef\"}");
        // Malformed JSON, to show how sendEvent copes with it.
        tiktok.sendEvent("broken", "{not json");
        tiktok.sendAdIlrd(0.012, "USD", "max", "AppLovin", "p1", "Interstitial", "unit-1", "level_end", "US");
        // Flipped between the two ad revenue calls, so adRevenues shows whether only the call made
        // after init succeeded was recorded.
        PAGSdk.setInitSuccess(true);
        // Null currency and placement, passed to show how sendAdIlrd handles missing values.
        tiktok.sendAdIlrd(0.02, null, "admob", "Pangle", "p2", "Rewarded", "unit-2", null, "DE");
        tiktok.sendInAppPurchase(4.99, "EUR", "gems_100", "consumable");
        TikTokBusinessSdk.trackedEvents.forEach(e -> print("TikTok tracked: " + e));
        PAGSdk.adRevenues.forEach(r -> print("Pangle ad revenue: " + r));
    }
}
