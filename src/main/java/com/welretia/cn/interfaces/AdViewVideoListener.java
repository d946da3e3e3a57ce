package com.welretia.cn.interfaces;

/** The app's video listener; each call gets the place key without its suffix. */
public interface AdViewVideoListener {
    void onAdRecieved(String key);

    void onAdPlayStart(String key);

    void onAdPlayEnd(String key, Boolean canClose);

    void onAdFailed(String key);

    void onAdClose(String key);
}
