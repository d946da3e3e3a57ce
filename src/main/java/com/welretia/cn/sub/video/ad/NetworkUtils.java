package com.welretia.cn.sub.video.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
	private static final String TAG = UrlLoader.class.getName();

	/**
	 * 是否有网络
	 * 
	 * @param context
	 *            Context
	 * @return true:有网络
	 */
	public static boolean isNetworkConnected(Context context)
	{
	    // Wi-Fi is checked first, then mobile, then the active network, and the first connected
	    // one returns true. getNetworkInfo may return null when the device has no network of that
	    // type, hence the null checks.
	    AdLog.logInfo("Testing connectivity:");
	    ConnectivityManager connectivityManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = connectivityManager
	            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (wifi != null && wifi.isConnected())
	    {
	        AdLog.logInfo("Connected to Internet");
	        return true;
	    }
	    NetworkInfo mobile = connectivityManager
	            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (mobile != null && mobile.isConnected())
	    {
            AdLog.logInfo("Connected to Internet");
	        return true;
	    }
	    NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if (currentNetworkInfo != null && currentNetworkInfo.isConnected())
	    {
	        AdLog.logInfo("Connected to Internet");
	        return true;
	    }
	    
	    AdLog.logInfo("No Internet connection");
	    return false;
	}
}
