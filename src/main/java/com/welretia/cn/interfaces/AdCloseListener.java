/*
 * Callbacks that carry an ad's lifecycle, from receipt or failure through display, click, playback
 * and close, to the manager that loaded it; each passes the manager and the AdRation2 the event
 * belongs to.
 */
package com.welretia.cn.interfaces;

import android.content.Context;
import android.view.ViewGroup;

import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.util.obj.AdRation2;

import java.util.List;

/**
 * What an adapter (and the banner layout's close button) tells its manager; implemented by
 * AdViewManager.AdEventDispatcher. The String is the place key the event is for.
 */
public interface AdCloseListener {
    void onAdRecieved(Context context, AdViewManager manager, AdRation2 ration, String key);

    void onAdFailed(Context context, AdViewManager manager, AdRation2 ration, String key);

    void onAdDisplayed(AdViewManager manager, AdRation2 ration, String key);

    void onAdClick(AdViewManager manager, AdRation2 ration, String key);

    void onAdClosed(AdViewManager manager, AdRation2 ration, String key);

    /**
     * Unlike the other events, this one takes no place key, only the context, manager and ration.
     */
    void onAdRotated(Context context, AdViewManager manager, AdRation2 ration);

    void onAdReady(AdViewManager manager, AdRation2 ration, String key);

    void onAdEndPlay(AdViewManager manager, AdRation2 ration, String key, Boolean canClose);

    /**
     * list is untyped; AdViewNativeListener documents the ads it receives as NativeAdInfo items.
     */
    void onAdReturned(AdViewManager manager, AdRation2 ration, String key, List list);

    void onAdStartPlay(AdViewManager manager, AdRation2 ration, String key);

    void onAdStatusChange(AdViewManager manager, AdRation2 ration, String key, int percent);

    /**
     * group, action and percent match the parameters of
     * AdViewSpreadListener.onAdSpreadNotifyCallback.
     */
    void onAdSpreadNotifyCustom(AdViewManager manager, AdRation2 ration, String key, ViewGroup group, int action, int percent);
}
