package com.welretia.cn.sub.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Static helpers shared by the ad core and the ad views.
 */
public class AdUtils {
    private static final String TAG = "AdUtils";

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static boolean isConnectInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static double getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
