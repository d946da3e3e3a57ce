package com.welretia.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welretia.ad.Loader.ADViewLoader;

import mobi.oneway.sdk.OnewaySdk;

/**
 * The game's entry point: ADManager.getInstance().init(context) first, then the display and
 * video calls, each handed on to the ADViewLoader.
 */
public class ADManager {
    private static ADManager instance;
    private final ADLoader loader = new ADViewLoader();

    private ADManager() {
    }

    public static synchronized ADManager getInstance() {
        if (instance == null) {
            instance = new ADManager();
        }
        return instance;
    }

    public void init(Context context) {
        loader.init(context);
    }

    public void bannerDisplay(Activity context, String[] keySet, String key, String location) {
        loader.bannerDisplay(context, keySet, key, location);
    }

    public void ondestroyDisplay(Context context) {
        loader.ondestroyDisplay(context);
    }

    public void instlDisplay(Context context, String[] keySet, String key) {
        loader.instlDisplay(context, keySet, key);
    }

    public void spreadScreenDisplay(Context context, String[] keySet, String key, ViewGroup adSpreadContainer) {
        loader.spreadScreenDisplay(context, keySet, key, adSpreadContainer);
    }

    public void videoRequest(Context context, String[] keySet, String key) {
        loader.videoRequest(context, keySet, key);
    }

    public void videoDisplay(Activity context, String[] keySet, String key) {
        loader.videoDisplay(context, keySet, key);
    }

    /**
     * OneWay takes one init: once it is initialised, a further init would be ignored and its
     * listener never called, so it is refused.
     */
    public void initVedio(Activity context, SuperADPayListener superADPayListener) throws ADMultiInitException {
        if (OnewaySdk.isInited()) {
            throw new ADMultiInitException("the video SDK is already initialised");
        }
        loader.initVedio(context, superADPayListener);
    }

    public void initVedioForUnity(Activity context, String objectName) {
        loader.initVedioForUnity(context, objectName);
    }
}
