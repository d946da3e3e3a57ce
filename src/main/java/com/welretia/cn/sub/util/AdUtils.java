package com.welretia.cn.sub.util;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the ad core and the ad views.
 */
public class AdUtils {
    private static final String TAG = "AdUtils";

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static boolean isConnectInternet(Context context) {
        return getNetworkType(context).intValue() != 0;
    }

    public static double getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    // ---- members the ad views call ----

    public static final int VERSION = 100;

    /** The ad server's base URL: the host's meta-data WELRETIA_ADVIEW_SERVER. */
    public static String getServerUrl(Context context) {
        return getMetaData(context, "WELRETIA_ADVIEW_SERVER");
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData == null ? null : ai.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    /** A stable id of this device for the ad server (the Android id; the IMEI needs a permission apps seldom have). */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getAppName(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(ai);
        return label == null ? "" : label.toString();
    }

    public static Integer getAppVersionCode(Context context) {
        try {
            return Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.valueOf(0);
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getCpuType() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static Integer getSystemType() {
        return Integer.valueOf(1);
    }

    /** 1 tablet, 0 phone (by the smallest screen width). */
    public static Integer getDeviceType() {
        return Integer.valueOf(android.content.res.Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0);
    }

    public static Integer getDpi(Context context) {
        return Integer.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }

    /** 0 none/unknown, 1 wifi, 2 mobile. */
    public static Integer getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return Integer.valueOf(0);
        }
        return Integer.valueOf(info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2);
    }

    /** {operator name, operator code}, or null without a SIM. */
    public static String[] getCarrierInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimOperator() == null || tm.getSimOperator().length() == 0) {
            return null;
        }
        return new String[]{String.valueOf(tm.getSimOperatorName()), tm.getSimOperator()};
    }

    /** The operator code as a number, 0 without a SIM. */
    public static int getCarrier(Context context) {
        String[] info = getCarrierInfo(context);
        try {
            return info == null ? 0 : Integer.parseInt(info[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** {lac, cid} of the serving cell; null, as reading it needs a location permission the SDK doesn't ask for. */
    public static int[] getCellLocation(Context context) {
        return null;
    }

    /** {latitude, longitude}; null, as the SDK asks for no location permission. */
    public static String[] getLocation(Context context) {
        return null;
    }

    /** {width, height} in pixels; portrait true gives the shorter side first. */
    public static int[] getScreenSize(Context context, boolean portrait) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        if (portrait && w > h) {
            return new int[]{h, w};
        }
        return new int[]{w, h};
    }

    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** MD5 of s as lowercase hex, "" when it cannot be computed. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** POSTs body (XML when it starts with "<", a query string otherwise); the answer, or null. */
    public static String postRequest(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", body.startsWith("<") ? "text/xml; charset=UTF-8" : "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (Exception e) {
            logInfo("request failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Downloads url: mode 0 gives an InputStream of it, mode 1 the path of a copy in the cache folder; null on failure. */
    public static Object downloadFile(Context context, String url, int mode) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }
            byte[] data = readAll(conn.getInputStream());
            conn.disconnect();
            if (mode == 0) {
                return new ByteArrayInputStream(data);
            }
            String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            File file = new File(new File(context.getCacheDir(), "adview"), Integer.toHexString(url.hashCode()) + "_" + name);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            logInfo("download failed: " + url + " " + e);
            return null;
        }
    }

    public static Bitmap decodeBitmap(InputStream in) {
        return in == null ? null : BitmapFactory.decodeStream(in);
    }

    /** The image of a resource packed with the SDK, e.g. "/assets/icon_web.png"; its stream is closed. */
    public static BitmapDrawable assetDrawable(String path) {
        BitmapDrawable drawable = null;
        try (InputStream in = AdUtils.class.getResourceAsStream(path)) {
            drawable = new BitmapDrawable(in);
        } catch (IOException e) {
        }
        return drawable;
    }

    /** text with the parts matching regex coloured and their braces removed, e.g. "{Free} game". */
    public static CharSequence highlightKeywords(String text, String regex, int color) {
        if (text == null) {
            return "";
        }
        StringBuilder plain = new StringBuilder();
        java.util.List<int[]> spans = new java.util.ArrayList<int[]>();
        Matcher m = Pattern.compile(regex).matcher(text);
        int last = 0;
        while (m.find()) {
            plain.append(text, last, m.start());
            String word = m.groupCount() > 0 ? m.group(1) : m.group();
            spans.add(new int[]{plain.length(), plain.length() + word.length()});
            plain.append(word);
            last = m.end();
        }
        plain.append(text.substring(last));
        SpannableString s = new SpannableString(plain);
        for (int[] span : spans) {
            s.setSpan(new ForegroundColorSpan(color), span[0], span[1], 0);
        }
        return s;
    }

    public static Rect createRect(int left, int top, int right, int bottom) {
        return new Rect(left, top, right, bottom);
    }

    public static Drawable createSolidDrawable(Context context, String color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(android.graphics.Color.parseColor(color));
        d.setCornerRadius((float) getDensity(context) * 4);
        return d;
    }

    /** Whether the host app declares className: flags PackageManager.GET_SERVICES (4) or GET_ACTIVITIES (1). */
    public static boolean checkComponent(Context context, String className, int flags) {
        ComponentName name = new ComponentName(context.getPackageName(), className);
        try {
            if (flags == PackageManager.GET_SERVICES) {
                context.getPackageManager().getServiceInfo(name, 0);
            } else {
                context.getPackageManager().getActivityInfo(name, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens url in the device's browser. */
    public static void openUrl(Context context, String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            logInfo("no browser for " + url);
        }
    }
}
