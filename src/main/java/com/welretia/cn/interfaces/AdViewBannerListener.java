package com.welretia.cn.interfaces;

/** The app's banner listener; each call gets the place key without its suffix. */
public interface AdViewBannerListener {
    void onAdReady(String key);

    void onAdFailed(String key);

    void onAdDisplay(String key);

    void onAdClose(String key);

    void onAdClick(String key);
}
