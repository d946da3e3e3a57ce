package com.welretia.cn.interfaces;

/** The app's interstitial listener; each call gets the place key without its suffix. */
public interface AdViewInstlListener {
    void onAdRecieved(String key);

    void onAdFailed(String key);

    void onAdDisplay(String key);

    void onAdDismiss(String key);

    void onAdClick(String key);
}
