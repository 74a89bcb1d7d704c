/*
 * Loads a native library and, when started with an Activity, first rewrites that activity's theme
 * and keeps the activity in a static field. Start checks whether the Context is an Activity; if
 * so, SetTheme maps the declared theme to a Material no-action-bar style before the activity is
 * stored. The library load runs in every case, so a non-Activity context still loads it but leaves
 * GameActivity unchanged.
 */
package com.valralor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Injection {
    /**
     * Stays null until Start receives an Activity; repeated calls keep only the last one.
     */
    public static Activity GameActivity;

    public static void Start(final Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Activity.setTheme only affects views created afterwards, so this must run before the
            // activity sets its content.
            SetTheme(activity);
            GameActivity = activity;
        }
        System.loadLibrary("MikaCybertron");
    }

    // Swaps legacy title-bar themes for their Material no-action-bar counterparts
    private static void SetTheme(Activity activity) {
        try {
            ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // A single value is compared below, so at most one of the three branches can match.
            final int themeResId = ai.getThemeResource();
            Log.d("InjectionLog", "Current = 0x" + Integer.toHexString(themeResId));
            if (themeResId == android.R.style.Theme_NoTitleBar || themeResId == android.R.style.Theme_Black_NoTitleBar || themeResId == android.R.style.Theme_Light_NoTitleBar) {
                Log.d("InjectionLog", "NoTitleBar = 0x" + Integer.toHexString(themeResId));
                activity.setTheme(android.R.style.Theme_Material_NoActionBar);
            }
            if (themeResId == android.R.style.Theme_NoTitleBar_Fullscreen || themeResId == android.R.style.Theme_Black_NoTitleBar_Fullscreen || themeResId == android.R.style.Theme_Light_NoTitleBar_Fullscreen) {
                Log.d("InjectionLog", "NoTitleBar FullScreen = 0x" + Integer.toHexString(themeResId));
                activity.setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
            }
            // Plain themes also go to the fullscreen style, so Theme_Light becomes
            // Theme_Material_NoActionBar_Fullscreen, not Theme_Material_NoActionBar.
            if (themeResId == android.R.style.Theme || themeResId == android.R.style.Theme_Black || themeResId == android.R.style.Theme_Light) {
                Log.d("InjectionLog", "Basic = 0x" + Integer.toHexString(themeResId));
                activity.setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component only logs the stack trace and leaves the theme unchanged.
            e.printStackTrace();
        }
    }
}
