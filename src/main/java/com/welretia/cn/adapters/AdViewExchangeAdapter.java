/*
 * Fetches and attaches one banner ad for a place on behalf of the ad manager. initAdapter stores
 * the place key and context, and handle builds a BannerAdView from the ration and the place's
 * color and size settings. The view then reports its events through the AdBidCallback methods
 * here, which pass them on to the matching base-class method. A received ad is shown and added to
 * the manager's layout for the place.
 */
package com.welretia.cn.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.sub.ad2.BannerAdView;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdExtra;
import com.welretia.cn.util.obj.AdRation2;

public class AdViewExchangeAdapter extends AdViewAdapter implements AdBidCallback {

    /**
     * Place key copied from the ration in initAdapter; it selects the manager's extra and layout
     * and tags every base-class event.
     */
    private String key;
    /**
     * Context stored by initAdapter and passed to each base-class event method; the banner itself
     * is built on the layout's context.
     */
    private Context activity;

    /**
     * Registers under "<type>_banner" only when the class com.welretia.cn.sub.ad2.BannerAdView can be loaded.
     * If loading throws ClassNotFoundException, it is swallowed and nothing is registered.
     */
    public static void load(AdapterRegistry adapterRegistry) {
        try {
            Class<?> bannerViewClass = Class.forName("com.welretia.cn.sub.ad2.BannerAdView");
            if (bannerViewClass != null) {
                adapterRegistry.register(AdViewExchangeAdapter.networkType() + "_banner", AdViewExchangeAdapter.class);
            }
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * Does the same class check as load but uses the older type code, so this one adapter class is
     * registered as both "28_banner" and "996_banner".
     */
    public static void loadOld(AdapterRegistry adapterRegistry) {
        try {
            Class<?> bannerViewClass = Class.forName("com.welretia.cn.sub.ad2.BannerAdView");
            if (bannerViewClass != null) {
                adapterRegistry.register(AdViewExchangeAdapter.networkTypeOld() + "_banner", AdViewExchangeAdapter.class);
            }
        } catch (ClassNotFoundException ignored) {
        }
    }

    private static int networkType() {
        return 996;
    }

    private static int networkTypeOld() {
        return 28;
    }

    /**
     * Needs initAdapter to have run first, because key and ration come from it. Returns quietly if
     * the manager behind the reference is gone. The last constructor flag is true only when the
     * configured run mode is TEST.
     */
    @Override
    public void handle() {
        AdViewUtil.logInfo("Into AdViewHouse");
        AdViewManager manager = adViewManagerReference.get();
        if (null == manager) return;

        // Maps the configured banner size to the size code given to BannerAdView. Any size not listed here
        // falls back to 0.
        int adSizeType = 0;
        switch (AdViewManager.getConfiguration().adSize) {
            case BANNER_SMART:
                adSizeType = 5;
                break;
            case BANNER_480X75:
                adSizeType = 2;
                break;
            case BANNER_728X90:
                adSizeType = 3;
                break;
            default:
                adSizeType = 0;
                break;
        }

        AdExtra extra = manager.getExtra(key);

        // The view is built on the context of the manager's layout for this key, not on the stored
        // activity.
        final BannerAdView bannerView = new BannerAdView(
                manager.getView(manager, key).getContext(),
                ration.appKey,
                ration.key2,
                ration.type,
                Color.rgb(extra.backgroundRed, extra.backgroundGreen, extra.backgroundBlue),
                Color.rgb(extra.textRed, extra.textGreen, extra.textBlue),
                ration.logo,
                adSizeType,
                AdViewManager.getConfiguration().runMode == InitConfiguration.RunMode.TEST);

        // Routes the banner's events to this adapter's callback methods below.
        bannerView.setAdCallback(this);
        bannerView.setHorizontalScrollBarEnabled(false);
        bannerView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Must run before handle, which reads the key and context set here; the callback methods below
     * use them too.
     */
    @Override
    public void initAdapter(Context activity, AdViewManager manager, AdRation2 ration) {
        super.initAdapter(activity, manager, ration);
        key = ration.placeKey;
        this.activity = activity;
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup viewGroup, int delayTime, int showTime) {

    }

    /**
     * Each forwarding callback prints any exception instead of letting it reach the caller, so a
     * failing base-class step does not stop the ad view.
     */
    @Override
    public void onAdReady(AdBase adBase) {
        try {
            super.onAdReady(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base class hears of the ad first; only then is it shown, animated and added under the
     * place's layout. If the manager is gone, the ad is reported but never attached.
     */
    @Override
    public void onReceivedAd(AdBase adBase) {
        try {
            AdViewUtil.logInfo("AdViewHouse success");
            super.onAdRecieved(activity, key, ration);
            AdViewManager manager = adViewManagerReference.get();
            if (null == manager) return;
            adBase.show();
            adBase.startLayoutAnimation();
            manager.addSubView(manager.getView(manager, key), adBase, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the ad's callback before the failure goes to the base class; both steps are inside
     * the catch, so an exception from either is only printed.
     */
    @Override
    public void onConnectFailed(AdBase adBase, String error) {
        try {
            AdViewUtil.logInfo("AdViewHouse failure");
            adBase.setAdCallback(null);
            super.onAdFailed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisplayed(AdBase adBase) {
        try {
            super.onAdDisplyed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClicked(AdBase adBase) {
        try {
            AdViewUtil.logInfo("onAdClicked");
            super.onAdClick(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Neither close event nor the custom notify callback is passed on to the base class.
     */
    @Override
    public void onAdClosedByUser(AdBase adBase) {

    }

    @Override
    public void onAdClose(AdBase adBase) {

    }
}
