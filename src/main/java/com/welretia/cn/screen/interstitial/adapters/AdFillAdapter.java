/*
 * Wraps an interstitial ad view, registered as "997_instl", so the manager can load, show and
 * track it. initAdapter stores the key and the activity the manager holds for it, handle builds
 * the view from the shared configuration and registers this adapter as its callback, and the
 * callbacks forward receive, failure, close and click events to the base class. Showing depends on
 * two flags: isShow, set when a show was asked for before the ad arrived, and isRecieved, set on
 * arrival and cleared once the ad is shown in UNSPECIFIED control mode. reportClick and
 * reportImpression notify the base class and then forward to the view.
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

public class AdFillAdapter extends AdViewAdapter implements AdBidCallback {

    public static final int NOTIFYRECEIVEADOK = 0;
    public static final int NOTIFYRECEIVEADERROR = 1;
    public static final int NOTIFYREFRESHGIF = 2;

    private String key;
    public a adFillView;
    private Activity activity;
    private static int networkType() {
        return 997;
    }

    /**
     * Set by onReceivedAd; together with the control mode it decides whether showInstl shows the
     * ad and whether getContentView returns it.
     */
    private boolean isRecieved;

    public static void load(AdapterRegistry adapterRegistry) {
        try {
            // A missing class is ignored silently here, with no trace printed.
            if (Class.forName("com.welretia.cn.sub.ad.a") != null) // check for class existence
                adapterRegistry.register(AdFillAdapter.networkType() + "_instl", AdFillAdapter.class);
        } catch (ClassNotFoundException e) {
        }
    }

    public AdFillAdapter() {
        adFillView = null;
        activity = null;
        isRecieved = false;
    }

    @Override
    public void handle() {
        AdViewUtil.logInfo("Into AdFill");
        // The last argument is true only when the configuration marks interstitials as closable;
        // HTML5 mode is 1 unless the configuration says NONSUPPORT, and display mode is 2 for
        // DIALOG_MODE and 1 for any other display type.
        this.adFillView = new a(this.activity, this.ration.adId, networkType(), AdViewManager.getConfiguration().instlSwitcher == InitConfiguration.InstlSwitcher.CANCLOSED);
        adFillView.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher != InitConfiguration.Html5Switcher.NONSUPPORT ? 1 : 0);
        if (AdViewManager.getConfiguration().instlDisplayType == InitConfiguration.InstlDisplayType.DIALOG_MODE) {
            this.adFillView.setDisplayMode(2);
        } else {
            this.adFillView.setDisplayMode(1);
        }
        this.adFillView.setAdCallback(this);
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
            // The delivered ad replaces the view built in handle, so later show, click and
            // impression calls act on it.
            this.adFillView = (a) ad;
            this.isRecieved = true;
            super.onAdRecieved(this.activity, this.key, this.ration);
            // isShow means a show was asked for before the ad arrived. Only UNSPECIFIED mode shows
            // it here, clearing the received flag so it is shown at most once; in USERCONTROL mode
            // the ad stays for getContentView.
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
     * The display is reported only when the view's show call returns true; onReceivedAd passes
     * null here, and any exception, including a null view, is printed and swallowed.
     */
    public void show(Activity activity) {
        try {
            if (adFillView.show(activity)) {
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
        try {
            AdViewUtil.logInfo("onAdClicked");
            super.onAdClick(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getContentView() {
        try {
            // In UNSPECIFIED mode the view is returned even after a show has cleared isRecieved;
            // in other modes only while an ad is held. A null adFillView throws inside the try and
            // yields null.
            if (this.isRecieved || AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) {
                return this.adFillView.getAdView();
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
        try {
            // Clearing the flag means a second showInstl will not show the same ad again; in
            // USERCONTROL mode it stays for getContentView. super.showInstl runs either way.
            if (this.isRecieved) {
                if (AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) { //启动自控模式
                    this.isRecieved = false;
                    show((Activity) activity);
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
                // Only the view is cleared; isRecieved is left as it was.
                this.adFillView.clearView(null);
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

    @Override
    public void reportClick(Context context, String key) {
        try {
            // Uses this adapter's stored activity rather than the context argument, together with
            // the caller's key, then forwards the click to the view if one exists.
            super.onAdClick(activity, key, this.ration);
            if(null!=this.adFillView){
                this.adFillView.clickAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportImpression(Context context, String key) {
        try {
            // The impression is reported with the stored activity and the caller's key before the
            // view tracks it.
            super.onAdDisplyed(activity, key, this.ration);
            if(null!=this.adFillView){
                this.adFillView.trackImpression();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
