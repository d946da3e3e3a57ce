/*
 * Wraps an interstitial ad view registered as "998_instl", driven mostly by a configuration
 * captured in initAdapter. handle builds the view with this adapter as callback, and the callbacks
 * report receive, failure, close, click and ready events to the base class under the stored key
 * and context. isShow, set when a show was requested early, makes onReceivedAd show the ad at once
 * in UNSPECIFIED mode; otherwise isRecieved marks an ad waiting for showInstl or getContentView.
 * reportClick and reportImpression defer to the base class before forwarding to the view.
 */
package com.welretia.cn.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.ad.a;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.HashMap;

public class AdViewBIDAdapter extends AdViewAdapter implements AdBidCallback {

    public static final int NOTIFYRECEIVEADOK = 0;
    public static final int NOTIFYRECEIVEADERROR = 1;
    public static final int NOTIFYREFRESHGIF = 2;

    private static int networkType() {
        return 998;
    }

    /**
     * Captured in initAdapter and dereferenced by handle, getContentView and showInstl, so
     * initAdapter must run first; handle still reads html5Switcher from
     * AdViewManager.getConfiguration() directly.
     */
    private InitConfiguration configuration;
    private String key;
    public HashMap reportMaps;
    public a adInstlBIDView;
    /**
     * Holds the context passed to initAdapter directly rather than one looked up by key; it is
     * given to the view in handle and used when reporting events.
     */
    private Context activity;
    private boolean isRecieved;

    public static void load(AdapterRegistry adapterRegistry) {
        try {
            if (Class.forName("com.welretia.cn.sub.ad.a") != null) // check for class existence
                adapterRegistry.register(AdViewBIDAdapter.networkType() + "_instl", AdViewBIDAdapter.class);
        } catch (ClassNotFoundException e) {
        }
    }

    public AdViewBIDAdapter() {
        reportMaps = null;
        adInstlBIDView = null;
        activity = null;
        isRecieved = false;
    }

    @Override
    public void handle() {

        AdViewUtil.logInfo("Into AdBid");
        AdViewManager manager = this.adViewManagerReference.get();
        // With no manager, handle returns before building a view, so adInstlBIDView keeps its
        // previous value and no callback is registered by this call.
        if (manager == null) {
            return;
        }

        // Closable flag, HTML5 mode (1 unless NONSUPPORT) and display mode (2 for DIALOG_MODE,
        // else 1) follow the same rules as the AdFill adapter.
        this.adInstlBIDView = new a(this.activity, this.ration.adId, networkType(), this.configuration.instlSwitcher == InitConfiguration.InstlSwitcher.CANCLOSED);
        adInstlBIDView.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher != InitConfiguration.Html5Switcher.NONSUPPORT ? 1 : 0);
        if (this.configuration.instlDisplayType == InitConfiguration.InstlDisplayType.DIALOG_MODE) {
            this.adInstlBIDView.setDisplayMode(2);
        } else {
            this.adInstlBIDView.setDisplayMode(1);
        }
        this.adInstlBIDView.setAdCallback(this);
    }

    @Override
    public void initAdapter(Context activity, AdViewManager adViewManager, AdRation2 ration) {
        super.initAdapter(activity, adViewManager, ration);
        this.key = ration.adKey;
        this.activity = activity;
        this.configuration = AdViewManager.getConfiguration();
    }

    @Override
    public void onReceivedAd(AdBase ad) {

        AdViewUtil.logInfo("onReceivedAd");
        try {
            this.isRecieved = true;
            this.adInstlBIDView = (a) ad;
            super.onAdRecieved(this.activity, this.key, this.ration);
            // isRecieved is cleared here in either control mode, so after an early show request
            // showInstl will not show this ad, and in USERCONTROL mode getContentView returns it
            // only through its mode check.
            if (this.isShow) {
                this.isRecieved = false;
                this.isShow = false;
                if (this.configuration.instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) { //启动自控模式
                    show(null);
                } else {
                    AdUtils.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interfaces's result or handle getContentView() method");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is cast to Activity, and onReceivedAd passes null; display is reported only when
     * the view's show returns true, and a failed cast or null view is printed and swallowed.
     */
    private void show(Context context) {
        try {
            if (this.adInstlBIDView.show((Activity) context)) {
                super.onAdDisplyed(this.activity, this.key, this.ration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectFailed(AdBase ad, String msg) {

        AdViewUtil.logInfo("onConnectFailed:" + msg);
        try {
            super.onAdFailed(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisplayed(AdBase ad) {

    }

    @Override
    public void onAdClose(AdBase ad) {

        AdViewUtil.logInfo("onAdClose");
        try {
            super.onAdClosed(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosedByUser(AdBase ad) {

    }

    @Override
    public void onAdClicked(AdBase ad) {

        AdViewUtil.logInfo("onAdClicked");
        try {
            super.onAdClick(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getContentView() {
        try {
            // Returns the view in USERCONTROL mode regardless of the flag, and in other modes only
            // while a received ad has not been shown; a null view throws inside the try and yields
            // null.
            if (this.isRecieved || this.configuration.instlControlMode == InitConfiguration.InstlControlMode.USERCONTROL) {
                return this.adInstlBIDView.getAdView();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void showInstl(Context activity) {

        // The base class is told first; the flag is then cleared before the mode check, so in
        // USERCONTROL mode a held ad is not shown by this call or any later one.
        super.showInstl(activity);
        if (this.isRecieved) {
            this.isRecieved = false;
            if (this.configuration.instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) {
                this.show(activity);
            } else {
                AdUtils.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interfaces's result or handle getContentView() method");
            }
        }
    }

    @Override
    public void clean() {

        try {
            if (this.adInstlBIDView != null) {
                this.adInstlBIDView.clearView(null);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup viewGroup, int delayTime, int showTime) {

    }

    @Override
    public void onAdReady(AdBase ad) {
        // Readiness is forwarded to the base class, unlike in the AdFill adapter.
        super.onAdReady(this.activity, this.key, this.ration);
    }

    @Override
    public void reportClick(Context context, String key) {
        try {
            // Reporting goes to the base class's reportClick with the caller's context and key,
            // then the view is told.
            super.reportClick(context, key);
            if(null!=this.adInstlBIDView){
                this.adInstlBIDView.clickAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportImpression(Context context, String key) {
        try {
            AdViewUtil.logInfo("reportImpressionAd");
            super.reportImpression(context, key);
            if(null!=this.adInstlBIDView){
               this.adInstlBIDView.trackImpression();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
