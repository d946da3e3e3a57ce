package com.welretia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welretia.adserver.AdServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.core.SdkInfo;

/** Starts the stand-in ad server on a free loopback port and points the host's settings at it. */
public final class TestServer {
    private TestServer() {}

    public static AdServer start() throws Exception {
        AdServer server = AdServer.start();
        setMetaData("WELRETIA_ADVIEW_SERVER", server.baseUrl());
        setMetaData("WELRETIA_ONEWAY_SERVER", server.baseUrl());
        return server;
    }

    /** Changes one of the host manifest's meta-data values, as the host app would. */
    public static void setMetaData(String name, String value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA
                | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
        Bundle meta = info.applicationInfo.metaData == null ? new Bundle() : new Bundle(info.applicationInfo.metaData);
        meta.putString(name, value);
        info.applicationInfo.metaData = meta;
        shadowOf(pm).installPackage(info);
    }

    /** OneWay's state is static and outlives a test in Robolectric's sandbox: start afresh. */
    public static void restartOneWay() throws Exception {
        Field tried = OnewaySdk.class.getDeclaredField("_configurationInitialized");
        tried.setAccessible(true);
        tried.set(null, false);
        SdkInfo.setInitialized(false);
    }
}
