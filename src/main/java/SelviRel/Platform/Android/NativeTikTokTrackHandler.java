/*
 * Forwards app analytics to the TikTok Business SDK, and ad revenue also to the PAG SDK.
 * initialize configures the SDK on the main thread, and tracking starts only after its init
 * callback reports success. sendEvent turns a JSON object string into event properties, sendAdIlrd
 * reports an ad impression with revenue, and sendInAppPurchase reports a purchase. The send
 * methods are not posted to mHandler, so they run on the caller's thread.
 */
package SelviRel.Platform.Android;

import DoviUtils.Platform.Android.StringUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeTikTokTrackHandler {
    /**
     * Main-looper handler so SDK setup in initialize runs on the UI thread whatever thread calls
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void initialize(Context context, String ttAppId, boolean isDebug, boolean isDebugLog) {
        mHandler.post(() -> {
            // The package name serves as the app id and ttAppId as the separate TikTok app id;
            // automatic in-app purchase tracking is enabled on every run.
            final TikTokBusinessSdk.TTConfig config = new TikTokBusinessSdk.TTConfig(context)
                    .setAppId(context.getPackageName())
                    .setTTAppId(ttAppId)
                    .enableAutoIapTrack();

            if (isDebug) {
                config.openDebugMode();
            }
            if (isDebugLog) {
                config.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG);
            }
            // startTrack runs only on success; fail is ignored, so after a failed init tracking is
            // never started.
            TikTokBusinessSdk.initializeSdk(config, new TikTokBusinessSdk.TTInitCallback() {
                @Override
                public void success() {
                    TikTokBusinessSdk.startTrack();
                }

                @Override
                public void fail(int code, String msg) {
                }
            });
        });
    }

    /**
     * Each top-level key of data becomes a property, nested objects and arrays added as JSON
     * values; for example data {"level":3} gives property level 3, while invalid JSON such as oops
     * is swallowed and the event is still sent with no properties.
     */
    public void sendEvent(String name, String data) {
        Map<String, Object> attrs = new HashMap<>();
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object val = json.get(key);
                attrs.put(key, val);
            }
        } catch (JSONException e) {
        }
        TTBaseEvent.Builder builder = TTBaseEvent.newBuilder(name);
        for (Map.Entry<String, Object> attr : attrs.entrySet()) {
            builder.addProperty(attr.getKey(), attr.getValue());
        }
        TikTokBusinessSdk.trackTTEvent(builder.build());
    }


    public void sendAdIlrd(double revenue, String currency, String mediationName, String networkName, String networkPlacement, String adFormat, String adUnitId, String placement, String countryCode) {
        // Reported as the standard in-app ad impression event; adFormat and countryCode go only to
        // the revenue JSON below.
        TTBaseEvent event = TTBaseEvent.newBuilder(EventName.IN_APP_AD_IMPR.toString())
                .addProperty("mediation", StringUtils.nonNullString(mediationName, "null"))
                .addProperty("currency", StringUtils.nonNullString(currency, "USD"))
                .addProperty("value", revenue)
                .addProperty("adunit_id", StringUtils.nonNullString(adUnitId, "null"))
                .addProperty("network_name", StringUtils.nonNullString(networkName))
                .addProperty("network_placement_id", StringUtils.nonNullString(networkPlacement, "null"))
                .build();

        TikTokBusinessSdk.trackTTEvent(event);

        // Revenue also goes to the PAG SDK, but only once that SDK reports a successful init; a
        // null JSON from a build error skips it.
        if (PAGSdk.isInitSuccess()) {
            JSONObject revenueJson = getPangleAdRevenueJson(revenue, mediationName, networkName, adFormat, countryCode);
            if (revenueJson != null) {
                PAGSdk.setAdRevenue(revenueJson);
            }
        }
    }

    private static JSONObject getPangleAdRevenueJson(double revenue, String mediationName, String networkName, String adFormat, String countryCode) {
        JSONObject result = new JSONObject();

        try {
            // put with a NaN or infinite revenue throws JSONException, which returns null so the
            // caller skips reporting.
            result.put("revenue", revenue);
            result.put("country_code", StringUtils.nonNullString(countryCode, "null"));
            result.put("network_name", StringUtils.nonNullString(networkName, "null"));
            result.put("ad_format", getTikTokAdFormatName(adFormat));
            // A mediation name equal to max ignoring case picks the first label; any other value,
            // null included, picks admob.
            result.put("device_ad_mediation_platform", "max".equalsIgnoreCase(mediationName) ? "applovin_max_sdk" : "admob");

            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public void sendInAppPurchase(double revenue, String currency, String productIdentifier, String receiptIdentifier) {
        // Custom event name rather than an SDK constant; receiptIdentifier goes into iap_type as
        // given, with no default.
        TTBaseEvent event = TTBaseEvent.newBuilder("th_in_app_purchase")
                .addProperty("currency", StringUtils.nonNullString(currency, "USD"))
                .addProperty("value", revenue)
                .addProperty("iap_type", receiptIdentifier)
                .addProperty("product_id", StringUtils.nonNullString(productIdentifier, "null"))
                .build();

        TikTokBusinessSdk.trackTTEvent(event);
    }

    private static String getTikTokAdFormatName(String adFormat) {
        // Matching is case-sensitive: Rewarded maps to reward_video, but rewarded, null or empty
        // give unknown.
        if (TextUtils.isEmpty(adFormat)) {
            return "unknown";
        }

        switch (adFormat) {
            case "Interstitial":
                return "interstitial";
            case "Rewarded":
                return "reward_video";
            case "Banner":
                return "banner";
            default:
                return "unknown";
        }
    }
}
