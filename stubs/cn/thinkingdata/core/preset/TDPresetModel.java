// Stand-in for the core library of the SDK's maker (not part of this project).
// Facts about this device and app: a device id stable on the device, preset properties read from
// the system ("#os", "#device_model", "#app_version", device type, ...) and the current network type.
package cn.thinkingdata.core.preset;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.thinkingdata.core.utils.NetWorkUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class TDPresetModel {
    private static TDPresetModel instance;

    private final Context context;
    private String deviceId;
    private Map<String, Object> presetProperties;

    private TDPresetModel(Context context) {
        this.context = context;
    }

    public static synchronized TDPresetModel getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new TDPresetModel(app != null ? app : context);
        }
        return instance;
    }

    /**
     * The device's ANDROID_ID; when the system gives none (or the known shared bogus value), a
     * random UUID kept in this app's preferences.
     */
    public synchronized String getDeviceId() {
        if (deviceId == null) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            if (androidId == null || androidId.isEmpty() || "9774d56d682e549c".equals(androidId)) {
                SharedPreferences prefs = context.getSharedPreferences("td.core.preset", Context.MODE_PRIVATE);
                androidId = prefs.getString("device_id", null);
                if (androidId == null) {
                    androidId = UUID.randomUUID().toString();
                    prefs.edit().putString("device_id", androidId).commit();
                }
            }
            deviceId = androidId;
        }
        return deviceId;
    }

    /** A copy of the preset properties, read from the system once. */
    public synchronized Map<String, Object> getPresetProperties() {
        if (presetProperties == null) {
            Map<String, Object> p = new HashMap<>();
            p.put("#os", "Android");
            p.put("#os_version", Build.VERSION.RELEASE);
            p.put("#manufacturer", Build.MANUFACTURER);
            p.put("#device_model", Build.MODEL);
            p.put("#bundle_id", context.getPackageName());
            p.put("#system_language", Locale.getDefault().getLanguage());
            p.put("#simulator", isEmulator());
            p.put("#carrier", carrier());
            p.put("#app_version", appVersion());
            int size = context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            p.put("#device_type", size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone");
            presetProperties = p;
        }
        return new HashMap<>(presetProperties);
    }

    /** "WIFI", "2G", "3G", "4G", "5G", "NULL" (no connected network) or "UNKNOWN". */
    @SuppressWarnings("deprecation")
    public String getCurrentNetworkType() {
        NetworkInfo info = NetWorkUtils.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "NULL";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "UNKNOWN";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    private String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    private String carrier() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getSimOperatorName();
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || String.valueOf(Build.MODEL).contains("Android SDK built for")
                || hardware.contains("goldfish") || hardware.contains("ranchu")
                || String.valueOf(Build.PRODUCT).contains("sdk");
    }
}
