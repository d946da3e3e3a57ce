package com.welretia.cn.interfaces;

import java.util.List;

/** The app's native-ad listener; each call gets the place key without its suffix. */
public interface AdViewNativeListener {
    /** ads holds the NativeAdInfo items received. */
    void onAdRecieved(String key, List ads);

    void onAdFailed(String key);

    void onAdStatusChanged(String key, int status);
}
