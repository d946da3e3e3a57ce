package com.welretia.cn.interfaces;

import android.view.ViewGroup;

/** The app's splash listener; each call gets the place key without its suffix. */
public interface AdViewSpreadListener {
    void onAdSpreadNotifyCallback(String key, ViewGroup group, int action, int percent);

    void onAdRecieved(String key);

    void onAdFailed(String key);

    void onAdDisplay(String key);

    void onAdClose(String key);

    void onAdClick(String key);
}
