package com.welretia.cn.sub.callback;

import android.view.ViewGroup;

import com.welretia.cn.sub.AdBase;

/**
 * Events of one ad view (AdBase), received by the adapter that created it.
 */
public interface AdBidCallback {
    void onReceivedAd(AdBase adBase);

    void onConnectFailed(AdBase adBase, String error);

    void onDisplayed(AdBase adBase);

    void onAdClicked(AdBase adBase);

    void onAdClosedByUser(AdBase adBase);

    void onAdReady(AdBase adBase);

    void onAdNotifyCustomCallback(ViewGroup viewGroup, int delayTime, int showTime);

    void onAdClose(AdBase adBase);
}
