/*
 * Wraps a self-rendered interstitial view registered as "995_instl". handle reads the colour
 * settings the manager keeps for the key and builds the view with the ration's ids, type and logo,
 * plus a test flag when the run mode is TEST, then registers this adapter as its callback.
 * onReceivedAd keeps the delivered view, has it render the ad data and reports receipt. The ad is
 * then shown at once if a show was requested earlier, or held with isRecieved for showInstl or
 * getContentView. Close, click and failure callbacks are forwarded to the base class.
 */
package com.welretia.cn.screen.interstitial.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.cn.InitConfiguration;
import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.ad2.AdView;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdExtra;
import com.welretia.cn.util.obj.AdRation2;

import android.app.Activity;

import java.util.HashMap;

public class AdViewDirectAdapter extends AdViewAdapter implements AdBidCallback {

    public static final int NOTIFYRECEIVEADOK = 0;
    public static final int NOTIFYRECEIVEADERROR = 1;
    public static final int NOTIFYREFRESHGIF = 2;

    private static int networkType() {
        return 995;
    }

    private String key;
    public HashMap reportMaps;
    public AdView adFillView;
    private Activity activity;
    /**
     * True from receipt until the ad is shown in UNSPECIFIED mode; in USERCONTROL mode it stays
     * true.
     */
    private boolean isRecieved;

    public static void load(AdapterRegistry adapterRegistry) {
        try {
            // Probes the class it builds (AdView) and registers as "995_instl".
            if (Class.forName("com.welretia.cn.sub.ad2.AdView") != null) // check for class existence
                adapterRegistry.register(AdViewDirectAdapter.networkType() + "_instl", AdViewDirectAdapter.class);
        } catch (ClassNotFoundException e) {
        }
    }

    public AdViewDirectAdapter() {
        reportMaps = null;
        adFillView = null;
        activity = null;
        isRecieved = false;
    }

    @Override
    public void handle() {

        AdViewManager manager = this.adViewManagerReference.get();
        // Needs a live manager and an AdExtra for the key; either being null throws here, since
        // handle catches nothing.
        AdExtra extra = manager.getExtra(this.key);
        // Color.rgb packs the three channels into one opaque ARGB int, e.g. red 255, green 0, blue
        // 0 gives 0xFFFF0000.
        int bgcolor = Color.rgb(extra.backgroundRed, extra.backgroundGreen, extra.backgroundBlue);
        int fgcolor = Color.rgb(extra.textRed, extra.textGreen, extra.textBlue);
        // the view is kept by onReceivedAd once the ad has been received
        AdView adView = new AdView(this.activity, ration.adId, ration.key2, ration.type, bgcolor, fgcolor, ration.logo, AdViewManager.getConfiguration().runMode == InitConfiguration.RunMode.TEST);
        adView.setAdCallback(this);
        adView.setHorizontalScrollBarEnabled(false);
        adView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void initAdapter(Context context, AdViewManager adViewManager, AdRation2 ration) {
        super.initAdapter(context, adViewManager, ration);
        this.key = ration.adKey;
        this.activity = (Activity) AdViewManager.getAdRationContext(this.key);
    }

    @Override
    public void onReceivedAd(AdBase ad) {
        try {
            AdViewUtil.logInfo("onReceivedAd");
            adFillView = (AdView) ad;
            isRecieved = true;
            // Rendering comes before the receipt report, so the view is rendered by the time
            // onAdRecieved runs.
            adFillView.renderAd(ad.adData);
            super.onAdRecieved(this.activity, this.key, this.ration);
            // isRecieved is cleared only in UNSPECIFIED mode, so a USERCONTROL app can still fetch
            // the view through getContentView.
            if (this.isShow) {
                this.isShow = false;
                if (AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) { //启动自控模式
                    this.isRecieved = false;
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
     * Shows through the view's showDialog with the given context, which is null when called from
     * onReceivedAd; display is reported only when showDialog returns true, and any exception, such
     * as a null view, is printed and swallowed.
     */
    public void show(Context activity) {
        try {
            if(adFillView.showDialog(activity))
            {
                super.onAdDisplyed(this.activity, this.key, this.ration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectFailed(AdBase ad, String msg) {
        try {
            AdViewUtil.logInfo("onConnectFailed:" + msg);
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
        try {
            AdViewUtil.logInfo("onAdClose");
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
        try {
            AdViewUtil.logInfo("onAdClicked");
            super.onAdClick(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getContentView() {
        // Before any ad arrives adFillView is null, and so is the result.
        if (adFillView != null && (isRecieved || AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED)) {
            // The returned view is the parent layout rather than adFillView itself.
            return adFillView.getParentLayout();
        } else {
            return null;
        }
    }

    @Override
    public void showInstl(Context activity) {
        try {

            // Clearing the flag stops a second showInstl from showing the same ad; in USERCONTROL
            // mode it stays for getContentView. super.showInstl runs either way.
            if (isRecieved) {
                if (AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) { //启动自控模式
                    isRecieved = false;
                    show(activity);
                } else {
                    AdUtils.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interfaces's result or handle getContentView() method");
                }
            }
            super.showInstl(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clean() {
        try {
            if (this.adFillView != null) {
                // Only the parent layout is cleared; adFillView and isRecieved stay set.
                this.adFillView.clearParentLayout(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup viewGroup, int delayTime, int showTime) {

    }

    @Override
    public void onAdReady(AdBase ad) {
    }
}
