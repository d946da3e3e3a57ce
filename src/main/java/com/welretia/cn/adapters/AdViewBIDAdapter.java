/*
 * Banner adapter that registers itself under the key "998_banner" when NativeAdView can be loaded,
 * builds a NativeAdView in handle, and relays that view's callbacks to the base class forwarders.
 * initAdapter stores the context and ration.placeKey, which handle and each callback reuse, so it
 * must run before handle, as getNetworkAdapter ensures. When an ad arrives, it shows the view and
 * adds it to the manager's container for the key; on failure it detaches itself as the view's
 * callback. Each relay catches and prints any exception, so an error in listener code does not
 * propagate back into the ad view.
 */
package com.welretia.cn.adapters;

import android.content.Context;
import android.view.ViewGroup;

import com.welretia.cn.InitConfiguration;
import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.ad.NativeAdView;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

public class AdViewBIDAdapter extends AdViewAdapter implements AdBidCallback {
    /**
     * Network type number, used both in the registry key and as the type argument to NativeAdView.
     */
    private static final int UDSP = 998;

    private NativeAdView adViewBIDView = null;
    private Context activity;
    private String key;

    /**
     * If the class cannot be loaded, the ClassNotFoundException is swallowed and nothing is
     * registered, so lookups of "998_banner" find no adapter.
     */
    public static void load(AdapterRegistry adapterRegistry) {
        try {
            // The ad view class is looked up by name to check that it is bundled
            Class adViewCore = Class.forName("com.welretia.cn.sub.ad.NativeAdView");
            if (adViewCore != null) {
                adapterRegistry.register(networkType() + "_banner", AdViewBIDAdapter.class);
            }
        } catch (ClassNotFoundException e) {

        }
    }

    private static int networkType() {
        return UDSP;
    }

    /**
     * Public no-arg constructor needed for reflective creation through the registry.
     */
    public AdViewBIDAdapter() {
    }

    public AdViewBIDAdapter(AdViewManager adViewManager, AdRation2 ration) {
        super(adViewManager, ration);
    }

    @Override
    public void initAdapter(Context context,
                            AdViewManager adViewManager, AdRation2 ration) {
        super.initAdapter(context, adViewManager, ration);
        this.key = ration.placeKey;
        this.activity = context;
    }

    @Override
    public void handle() {
        AdViewUtil.logInfo("Into AdBid");
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager == null) {
            return;
        }
        // Maps the configured banner size to a size code: for example, BANNER_480X75 gives 2;
        // sizes not listed leave 0.
        int adSize=0;
        switch (AdViewManager.getConfiguration().adSize) {
            case BANNER_SMART:
                adSize=5;
                break;
            case BANNER_480X75:
                adSize=2;
                break;
            case BANNER_728X90:
                adSize=3;
                break;
        }
        adViewBIDView = new NativeAdView(activity,ration.adId,UDSP,adSize);
        // 0 when HTML5 is set to NONSUPPORT, 1 for any other setting.
        int html5Capability = AdViewManager.getConfiguration().html5Switcher== InitConfiguration.Html5Switcher.NONSUPPORT ? 0 :1;
        adViewBIDView.setHtml5Mode(html5Capability);
        adViewBIDView.disableCloseButton(false);
        // From here on, the view's events arrive at the callback methods below.
        adViewBIDView.setAdCallback(this);
    }

    @Override
    public void onReceivedAd(AdBase adBase) {
        try {
            AdViewUtil.logInfo("AdBid success");
            // Reported before the manager check, so the listener hears of the receipt even when
            // the manager is gone and the view is never added.
            super.onAdRecieved(this.activity, this.key, this.ration);
            AdViewManager manager = this.adViewManagerReference.get();
            if (manager == null) {
                return;
            }
            adBase.show();
            adBase.startLayoutAnimation();
            // The ad goes into the container view the manager returns for this placement key.
            manager.addSubView(manager.getView(manager, key), adBase, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectFailed(AdBase adBase, String error) {
        try {
            AdViewUtil.logInfo("AdBid failure, msg=" + error);
            super.onAdFailed(this.activity, this.key, this.ration);
            // Detaches this adapter so the failed view sends no further events.
            adBase.setAdCallback(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisplayed(AdBase adBase) {
        try {
            super.onAdDisplyed(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClicked(AdBase adBase) {
        try {
            super.onAdClick(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * User-initiated close is not forwarded; only onAdClose reports a closure.
     */
    @Override
    public void onAdClosedByUser(AdBase adBase) {

    }

    @Override
    public void onAdReady(AdBase adBase) {
        try {
            super.onAdReady(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom notify callbacks are ignored by this banner adapter.
     */
    @Override
    public void onAdNotifyCustomCallback(ViewGroup viewGroup, int delayTime, int showTime) {

    }

    @Override
    public void onAdClose(AdBase adBase) {
        try {
            super.onAdClosed(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
