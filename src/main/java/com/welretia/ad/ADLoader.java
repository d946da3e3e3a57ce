package com.welretia.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * What the game asks of the ad SDK; ADManager hands each call to its ADLoader. init must run
 * before the display and request calls.
 */
public interface ADLoader {
    void init(Context context);

    void bannerDisplay(Activity context, String[] keySet, String key, String location);

    void ondestroyDisplay(Context context);

    void instlDisplay(Context context, String[] keySet, String key);

    void spreadScreenDisplay(Context context, String[] keySet, String key, ViewGroup adSpreadContainer);

    void videoRequest(Context context, String[] keySet, String key);

    void videoDisplay(Activity context, String[] keySet, String key);

    void initVedio(Activity context, SuperADPayListener superADPayListener);

    void initVedioForUnity(Activity context, String objectName);
}
