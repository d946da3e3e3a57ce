package com.welretia.cn.sub.video.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.sub.video.model.VideoAdRequest;

import java.util.Locale;

/**
 * Logging, app and device data, and the HTTP request of the video SDK.
 */
public final class AdLog {

	public static final int VERSION = 1;

	/** The video request URL: the host's WELRETIA_ADVIEW_SERVER setting + "/video/ad". */
	public static String AD_SERVER_URL = null;


	public static void logInfo(String msg) {
		AdUtils.logInfo(msg);
	}

	/** The request URL from the host's manifest setting; null when the setting is missing. */
	public static String getServerUrl(Context context) {
		String base = AdUtils.getServerUrl(context);
		return base == null ? null : base + "/video/ad";
	}

	/** {width, height} of the whole display (real) or of the app's area. */
	public static int[] getScreenSize(Activity activity, boolean real) {
		DisplayMetrics dm = new DisplayMetrics();
		if (real) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		} else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	/** {country code, country name} of the device's locale, or null when it names no country. */
	public static String[] getRegionInfo(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getCountry().length() == 0 ? null : new String[] {locale.getCountry(), locale.getDisplayCountry()};
	}

	public static String getAppName(Context context) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** {lac, cid} of the GSM cell, or null without one or without the permission. */
	public static int[] getCellLocation(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCellLocation() instanceof GsmCellLocation) {
				GsmCellLocation cell = (GsmCellLocation) tm.getCellLocation();
				return new int[] {cell.getLac(), cell.getCid()};
			}
		} catch (Exception e) {
			logInfo("no cell location: " + e);
		}
		return null;
	}

	public static String getDeviceModel() {
		return AdUtils.getDeviceModel();
	}

	public static String getDeviceBrand() {
		return AdUtils.getDeviceBrand();
	}

	public static String getOsVersion() {
		return AdUtils.getOsVersion();
	}

	public static String getOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getNetworkOperatorName();
	}

	/** "wifi", "mobile", or "none" when offline. */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** Null without the phone permission. */
	public static String getImei(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/** Null without the phone permission. */
	public static String getImsi(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLocale(Context context) {
		return context.getResources().getConfiguration().locale.toString();
	}

	/** The installed non-system packages, comma separated. */
	public static String getPackageList(Context context) {
		StringBuilder sb = new StringBuilder();
		for (PackageInfo p : context.getPackageManager().getInstalledPackages(0)) {
			if (p.applicationInfo == null || (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				sb.append(sb.length() == 0 ? "" : ",").append(p.packageName);
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceSerial(Context context) {
		return Build.SERIAL;
	}

	public static String getUserAgent(Context context) {
		String ua = System.getProperty("http.agent");
		return ua != null ? ua : "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** Null without the Wi-Fi permission. */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static double getDensity(Context context) {
		return AdUtils.getDensity(context);
	}

	/** {latitude, longitude} of the last known location, or null without one or the permission. */
	public static String[] getLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l == null) {
				l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			return l == null ? null : new String[] {String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude())};
		} catch (Exception e) {
			return null;
		}
	}

	/** MD5 (hex) of the bundle id, app id, place id and time of the request. */
	public static String sign(VideoAdRequest request) {
		return AdUtils.md5(request.getBundleId() + request.getAppId() + request.getPosId() + request.getTime());
	}

	/** POSTs params as a form; the body of a 200 answer, otherwise null. */
	public static String sendRequest(String url, String params) {
		return AdUtils.postRequest(url, params);
	}
}
