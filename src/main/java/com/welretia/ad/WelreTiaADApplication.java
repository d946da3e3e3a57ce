package com.welretia.ad;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class WelreTiaADApplication extends Application{
    private final static String TAG = WelreTiaADApplication.class
            .getSimpleName();

    /**
     * super must run first, since the Application has no base context until it does.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d(TAG, "Invoke SuperSDK attachBaseContext");
    }
}
