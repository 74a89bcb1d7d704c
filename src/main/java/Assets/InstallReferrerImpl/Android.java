/*
 * Static Android helpers: toasts, a deliberate main-thread crash, opening the store listing,
 * fetching the install referrer, detecting a display notch and reading the status bar height. The
 * install referrer path is asynchronous: a client connects, and its setup callback reports
 * onSuccess or onFailed through InstallReferrerCallback before closing the connection. Notch
 * detection picks a check by Build.MANUFACTURER and caches the answer in two static fields, so
 * later calls skip detection. The per-manufacturer checks load hidden classes, features or
 * resources by name and turn any exception into false.
 */
package Assets.InstallReferrerImpl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.lang.reflect.Method;
import java.util.List;

public class Android {

    /**
     * Feature flag handed to the vendor feature query in hasNotchAtVivo.
     */
    private static final int VIVO_NOTCH = 0x00000020;
    private static final int VIVO_FILLET = 0x00000008;
    /**
     * Cached detection result; it holds a real answer only once hasExecuteNotch is true.
     */
    private static boolean isNotch = false;
    /**
     * Set on the first hasNotch call before detection runs, so even a detection that throws leaves
     * isNotch false for the rest of the process.
     */
    private static boolean hasExecuteNotch = false;

    public static void showToast(Context context, String message, boolean isLongDuration) {
        Toast.makeText(context, message, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts a runnable that throws on the UI thread, so the exception escapes the caller's stack
     * and reaches the main thread's uncaught handler rather than any try around this call.
     */
    public static void crash(Activity activity) {
        activity.runOnUiThread(() -> {
            throw new RuntimeException("Test Exception from Java");
        });
    }

    public static void openAppStore(Activity activity, String packageName) {
        // Tries the market: scheme first, which resolves only when a store app handles it; if no
        // activity matches, the web listing is opened instead, and an exception from that second
        // start propagates to the caller.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Builds a fresh client per call and connects it; the result arrives later on the listener,
     * not as a return value.
     */
    public static void requestInstallReferrer(Context context, InstallReferrerCallback installReferrerCallback) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any code other than OK, such as a developer error or a lost service, is reported
                // as onFailed.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // success
                        try {
                            // Reads the referrer string from the connected client's details; a
                            // RemoteException from the service is logged and reported as a failure
                            // instead.
                            installReferrerCallback.onSuccess(referrerClient.getInstallReferrer().getInstallReferrer());
                        } catch (RemoteException e) {
                            Log.e("InstallReferrer", "Fail to get installReferrer", e);
                            installReferrerCallback.onFailed();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.e("InstallReferrer", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                        installReferrerCallback.onFailed();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.e("InstallReferrer", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                        installReferrerCallback.onFailed();
                        break;
                    default:
                        installReferrerCallback.onFailed();
                        break;
                }
                // Runs after every code, so the client is never reused.
                referrerClient.endConnection();
            }

            // A disconnect before setup finishes calls neither callback method, so the caller
            // hears nothing in that case.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * 判断手机是否刘海屏 也就是异形屏
     */
    public static boolean hasNotch(Activity activity) { // 获取是否有刘海
        int type = 0;
        // 只执行一次
        if (!hasExecuteNotch) {
            isNotch = false;
            hasExecuteNotch = true;
            try {
                // Lowercasing makes the match case-insensitive, so a manufacturer reported in
                // capitals still maps to its type; unlisted makers get -1 and fall through to the
                // generic cutout check.
                switch (Build.MANUFACTURER.toLowerCase()) {
                    case "huawei":
                        type = 1;
                        break;
                    case "honor":
                        type = 2;
                        break;
                    case "xiaomi":
                        type = 3;
                        break;
                    case "oppo":
                        type = 4;
                        break;
                    case "vivo":
                        type = 5;
                        break;
                    case "samsung":
                        type = 6;
                        break;
                    default:
                        type = -1;
                        break;
                }

                // Types 1 and 2 share one vendor check; each check catches its own exceptions and
                // returns false, and that false is cached like any other answer.
                switch (type) {
                    case 1:
                    case 2:
                        isNotch = hasNotchAtHuawei(activity);
                        break;
                    case 3:
                        isNotch = hasNotchAtXiaoMi(activity);
                        break;
                    case 4:
                        isNotch = hasNotchAtOPPO(activity);
                        break;
                    case 5:
                        isNotch = hasNotchAtVivo(activity);
                        break;
                    case 6:
                        isNotch = hasNotchSamsung(activity);
                        break;
                    default:
                        isNotch = isOtherBrandHasNotch(activity);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Later calls return the first result even when given a different activity.
        return isNotch;
    }

    /**
     * 小米机型是否有刘海屏
     */
    private static boolean hasNotchAtXiaoMi(Activity activity) {
        int result = 0;
        // Repeats the manufacturer test made in hasNotch, so calling this directly on another
        // device returns false without reflection.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            try {
                ClassLoader cl = activity.getClassLoader();
                @SuppressWarnings("rawtypes")
                Class SystemProperties = cl.loadClass("android.os.SystemProperties");
                //参数类型
                @SuppressWarnings("rawtypes")
                Class[] paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                // Looks up the hidden static SystemProperties.getInt(String, int) by reflection;
                // the key is ro.miui.notch with default 0.
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = new Object[2];
                params[0] = new String("ro.miui.notch");
                params[1] = new Integer(0);
                // Only a value of 1 counts as a notch, so a missing property (default 0), any
                // other value or a reflection failure gives false.
                result = (Integer) getInt.invoke(SystemProperties, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1 == result;
    }

    /**
     * 华为手机是否有刘海屏
     */
    private static boolean hasNotchAtHuawei(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            // Loads a vendor utility class by name; on devices without it, or if the reflective
            // call fails, the exception is caught and the result stays false.
            Class<?> notchScreenUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchIn = notchScreenUtil.getMethod("hasNotchInScreen");
            ret = (Boolean) hasNotchIn.invoke(notchScreenUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Samsung手机是否有刘海屏
     */
    private static boolean hasNotchSamsung(Activity activity) {
        boolean hasNotch = false;
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                Resources res = activity.getResources();
                // getIdentifier returns 0 when the framework defines no such string, so spec stays
                // null; any non-empty cutout spec counts as a notch without its content being
                // parsed.
                int resourceId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
                String spec = null;
                if (resourceId > 0) {
                    spec = res.getString(resourceId);
                }
                if (spec != null && !TextUtils.isEmpty(spec)) {
                    hasNotch = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasNotch;
    }

    /**
     * OPPO手机是否有刘海屏
     */
    private static boolean hasNotchAtOPPO(Activity activity) {
        boolean result = false;
        try {
            PackageManager pm = activity.getPackageManager();
            // A vendor-declared system feature name; hasSystemFeature returns false when the
            // device does not declare it.
            result = pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * VIVO手机是否有刘海屏
     */
    private static boolean hasNotchAtVivo(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class<?> ftFeature = cl.loadClass("android.util.FtFeature");
            // Calls the vendor feature query with VIVO_NOTCH; devices lacking the class fail
            // reflection and return false.
            Method isFeatureSupport = ftFeature.getMethod("isFeatureSupport", int.class);
            ret = (Boolean) isFeatureSupport.invoke(ftFeature, VIVO_NOTCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 其他品牌手机是否有刘海屏
     */
    private static boolean isOtherBrandHasNotch(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }

        // getRootWindowInsets needs API 23 and getDisplayCutout needs API 28, so older releases
        // report no notch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();

            // Insets are null while the decor view is not attached to a window, such as before the
            // activity is shown; the false returned then is kept by the hasNotch cache.
            if (windowInsets == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return false;
            }

            DisplayCutout displayCutout = windowInsets.getDisplayCutout();

            if (displayCutout == null) {
                return false;
            }

            List<Rect> rects = displayCutout.getBoundingRects();
            //如果存在刘海区域
            return rects != null && rects.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 获取状态栏高度
     *
     * @param context 上下文。
     */
    public static int getStatusBarHeight(Context context) {
        // Returns the framework status_bar_height dimension converted to whole pixels for this
        // context's density, or 0 when the resource is absent or the lookup throws.
        int result = 0;
        try {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Receives the outcome of requestInstallReferrer: onSuccess with the raw referrer string,
     * onFailed for every other setup result.
     */
    public interface InstallReferrerCallback {
        void onSuccess(String installReferrer);

        void onFailed();
    }

}
