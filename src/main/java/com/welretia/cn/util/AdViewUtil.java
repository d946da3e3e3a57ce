package com.welretia.cn.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

/**
 * Static helpers and switches of the ad core.
 */
public class AdViewUtil {
    private static final String TAG = "AdView";

    /** 0: each request makes a weighted pick among the rations; otherwise they are tried in order. */
    public static int dispatchMode = 0;
    /** Ad-fill and common impressions counted for banners, and the ad-fill share aimed at. */
    public static int adfill_count_banner = 0;
    public static int common_count_banner = 0;
    public static double adfill_precent_banner = 0;

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }
}
