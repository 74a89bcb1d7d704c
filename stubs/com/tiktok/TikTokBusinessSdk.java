// Stand-in for the TikTok business SDK (an ad service), which no registry here serves. It keeps the
// config it was started with and every event it was handed, and logs them.
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.ArrayList;
import java.util.List;

public class TikTokBusinessSdk {
    public static TTConfig config;
    public static boolean tracking;
    public static final List<TTBaseEvent> trackedEvents = new ArrayList<>();

    // Init succeeds when the config has a TikTok app id.
    public static void initializeSdk(TTConfig ttConfig, TTInitCallback callback) {
        config = ttConfig;
        Log.d("TikTokStub", "initializeSdk " + ttConfig);
        if (ttConfig.ttAppId == null || ttConfig.ttAppId.isEmpty()) {
            callback.fail(1, "no TikTok app id");
        } else {
            callback.success();
        }
    }

    public static void startTrack() {
        Log.d("TikTokStub", "startTrack");
        tracking = true;
    }

    public static void trackTTEvent(TTBaseEvent event) {
        Log.d("TikTokStub", "trackTTEvent " + event);
        trackedEvents.add(event);
    }

    public enum LogLevel {
        DEBUG
    }

    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static class TTConfig {
        public String appId;
        public String ttAppId;
        public boolean autoIapTrack;
        public boolean debugMode;
        public LogLevel logLevel;

        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            autoIapTrack = true;
            return this;
        }

        public TTConfig openDebugMode() {
            debugMode = true;
            return this;
        }

        public TTConfig setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        @Override
        public String toString() {
            return "{appId=" + appId + ", ttAppId=" + ttAppId + ", autoIap=" + autoIapTrack
                    + ", debug=" + debugMode + ", logLevel=" + logLevel + "}";
        }
    }
}
