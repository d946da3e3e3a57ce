package mobi.oneway.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import mobi.oneway.sdk.OnewaySdkListener;

/** What the app gave the SDK: app id, listener, contexts; and the host's OneWay server setting. */
public final class SdkConfig {
    private static volatile String appId;
    private static volatile OnewaySdkListener listener;
    private static volatile Context applicationContext;
    private static volatile Activity activity;

    private SdkConfig() {
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        SdkConfig.appId = appId;
    }

    public static OnewaySdkListener getListener() {
        return listener;
    }

    public static void setListener(OnewaySdkListener listener) {
        SdkConfig.listener = listener;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setActivity(Activity activity) {
        SdkConfig.activity = activity;
    }

    /** Base URL of OneWay's ad service: the host manifest's meta-data WELRETIA_ONEWAY_SERVER. */
    public static String getServerUrl() throws PackageManager.NameNotFoundException {
        return applicationContext.getPackageManager()
                .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("WELRETIA_ONEWAY_SERVER");
    }
}
