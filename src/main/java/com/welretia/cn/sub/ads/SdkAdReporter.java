package com.welretia.cn.sub.ads;

/** Reports an ad the app shows itself (a native ad) by the ad's id. */
public interface SdkAdReporter {
    void reportImpression(String adId);

    void reportClick(String adId);
}
