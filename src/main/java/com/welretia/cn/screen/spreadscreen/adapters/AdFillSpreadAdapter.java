/*
 * Wraps a SpreadAdView for the spread-screen adapter base. load registers the class under
 * "997_spread", initAdapter keeps the ration key and the activity, and handle builds the view from
 * the AdViewSpreadManager and the global configuration. After that the view reports back through
 * the AdBidCallback methods. Each of them forwards to a matching base notifier with the same
 * activity, key and ration. initAdapter has to run before handle, because handle reads activity,
 * key and ration.
 */
package com.welretia.cn.screen.spreadscreen.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.manager.AdViewSpreadManager;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.ad.SpreadAdView;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

/**
 * 开屏广告适配器
 *
 */
public class AdFillSpreadAdapter extends AdViewAdapter implements AdBidCallback {
    // 平台类型编号
    private static final int networkType() {
        // 997 is the prefix of the registry key built in load, and the same value is passed to the
        // SpreadAdView constructed in handle.
        return 997;
    }
    /**
     * Taken from the context in initAdapter; if it is null when handle runs, handle reports
     * failure instead of building a view.
     */
    private Activity activity;
    private String key;
    // 广告视图
    private SpreadAdView adViewRTBSpread = null;

    public AdFillSpreadAdapter() {
    }

    /**
     * Registers under "997_spread" only when com.welretia.cn.sub.ad.SpreadAdView can be loaded. Otherwise
     * nothing is registered and no error is raised.
     */
    public static void load(AdapterRegistry registry) {
        try {
            if (Class.forName("com.welretia.cn.sub.ad.SpreadAdView") != null) {
                registry.register(networkType()
                        + "_spread", AdFillSpreadAdapter.class);
            }
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void cancleSpread() {
        try {
            // The view exists only after handle has passed its activity check, so a cancel before
            // that, or after an early failure, does nothing.
            if (adViewRTBSpread != null)
                adViewRTBSpread.requestClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle() {
        AdViewSpreadManager adViewManager = (AdViewSpreadManager) adViewManagerReference.get();
        // 如果广告活动为空，则开屏广告适配失败
        if (activity == null) {
            // Failure is reported with a null activity and handle returns without a view, so
            // cancleSpread stays a no-op for this adapter.
            super.onAdFailed(activity, key, ration);
            return;
        }
        // 获取广告视图
        adViewRTBSpread = new SpreadAdView(activity, ration.placementId,
                adViewManager.viewGroup, networkType());

        // 设置开屏通知类型
        adViewRTBSpread.setSpreadNotifyType(adViewManager.getNotifyType());

        // 设置结算模式
        adViewRTBSpread.setAdMode(AdViewManager.getConfiguration().adSpreadSettleType
                == InitConfiguration.AdSpreadSettleType.SPREAD_CPM
                ? AdBase.AdMode.CPM
                : AdBase.AdMode.CPC);

        // 是否支持HTML5
        adViewRTBSpread.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher
                == InitConfiguration.Html5Switcher.NONSUPPORT ? 0 : 1);

        // 设置logo图标

        if (adViewManager.getLogoUri() != null)
            adViewRTBSpread.setLogo(adViewManager.getLogoUri());

        // Both logo sources are applied when both are set, and the resource id call comes after
        // the URI call.
        if (adViewManager.getLogoResId() != 0)
            adViewRTBSpread.setLogo(adViewManager.getLogoResId());

        // 设置背景颜色
        if (adViewManager.getColor() != 0)
            adViewRTBSpread.getParentLayout().setBackgroundColor(
                    adViewManager.getColor());

        // 请求广告
        adViewRTBSpread.setAdCallback(this);

    }

    @Override
    public void initAdapter(Context context, AdViewManager adViewManager, AdRation2 ration) {
        super.initAdapter(context, adViewManager, ration);
        // 广告配置的key
        key = ration.key;
        // The cast throws ClassCastException for a context that is not an Activity, and nothing in
        // this method catches it.
        activity = (Activity) context;
    }

    @Override
    public void onAdClicked(AdBase entity) {
        // Any exception thrown by the base notifier is printed and swallowed, so it never
        // propagates back into the SpreadAdView that invoked this callback.
        try {
            AdViewUtil.logInfo("onAdClicked");
            super.onAdClick(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAdClose(AdBase entity) {
        try {
            AdViewUtil.logInfo("onAdClose");
            super.onAdClosed(activity, key, ration);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAdClosedByUser(AdBase adEntity) {
        // A close by the user is reported exactly like onAdClose, under the same log text, so the
        // base sees no difference between the two.
        try {
            AdViewUtil.logInfo("onAdClose");
            super.onAdClosed(activity, key, ration);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup mLayout, int message,
                                         int type) {
        try {
            AdViewUtil.logInfo("onAdCustomCallback");
            // The layout, message and type received from the view are passed to the base
            // unchanged, together with the stored activity, key and ration.
            super.onAdSpreadNotifyCustom(activity, key, ration,
                    mLayout, message, type);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ready events are dropped; only receive, display, click, close, custom notify and failure
     * events reach the base.
     */
    @Override
    public void onAdReady(AdBase entity) {
    }

    @Override
    public void onConnectFailed(AdBase entity, String error) {
        try {
            AdViewUtil.logInfo("onConnectFailed:" + error);
            // The error text only goes to the log; the base gets the same failure notification as
            // the missing-activity case in handle.
            super.onAdFailed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDisplayed(AdBase entity) {
        try {
            // Unlike receipt, display is forwarded without a log line.
            super.onAdDisplyed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceivedAd(AdBase entity) {
        try {
            AdViewUtil.logInfo("onReceivedAd");
            // Receipt only notifies the base; this adapter keeps no received flag and does not
            // show anything itself.
            super.onAdRecieved(activity, key, ration);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
