/*
 * Wraps a SpreadAdView for the spread-screen adapter base under the registry key "998_spread".
 * initAdapter keeps the ration key and the activity, and handle then builds and configures the
 * view and attaches this adapter as its callback. Each AdBidCallback event is forwarded to a
 * matching base notifier, with exceptions printed rather than propagated. Logo and colour setup is
 * guarded, so a failure there still leaves the callback attached. clean releases the view after
 * the base cleanup.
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
 */
public class AdViewBIDSpreadAdapter extends AdViewAdapter implements AdBidCallback {
    // 平台类型编号
    private static final int networkType() {
        // 998 becomes the "998_spread" registry key in load and is also passed to the SpreadAdView
        // constructor in handle.
        return 998;
    }
    // 传递过来的主activity
    private Activity activity;
    private String key;
    // 广告窗口
    private SpreadAdView adViewRTBSpread = null;

    public AdViewBIDSpreadAdapter() {
    }

    /**
     * Registers only if SpreadAdView can be loaded; a ClassNotFoundException is swallowed, so a
     * missing class just leaves the key unregistered.
     */
    public static void load(AdapterRegistry registry) {
        try {
            if (Class.forName("com.welretia.cn.sub.ad.SpreadAdView") != null) {
                registry.register(networkType()
                        + "_spread", AdViewBIDSpreadAdapter.class);
            }
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void cancleSpread() {
        try {
            // The view is only non-null after handle passed its activity check, so cancelling
            // earlier does nothing.
            if (adViewRTBSpread != null)
                adViewRTBSpread.requestClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base cleanup runs first, then the spread view built in handle, if any, is destroyed.
     */
    @Override
    public void clean() {
        super.clean();
        // The null check covers the case where handle never ran or returned early because activity
        // was null.
        if (adViewRTBSpread != null)
            adViewRTBSpread.destroy();
    }

    @Override
    public void handle() {
        AdViewSpreadManager adViewManager = (AdViewSpreadManager) adViewManagerReference.get();
        // 如果广告活动为空，则开屏广告适配失败
        if (activity == null) {
            // No view is built on this path, so cancleSpread and clean find nothing to act on.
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
        try {
            // Both logo sources are applied when present, the resource id one last; any exception
            // here, including from getParentLayout, is printed and setup continues.
            if (adViewManager.getLogoUri() != null)
                adViewRTBSpread.setLogo(adViewManager.getLogoUri());
            if (adViewManager.getLogoResId() != 0)
                adViewRTBSpread.setLogo(adViewManager.getLogoResId());

            // 设置背景颜色
            if (adViewManager.getColor() != 0)
                adViewRTBSpread.getParentLayout().setBackgroundColor(adViewManager.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback is attached as the final step, after the try block, so it is reached even
        // when the logo or colour setup fails.
        adViewRTBSpread.setAdCallback(this);

    }

    @Override
    public void initAdapter(Context context, AdViewManager adViewManager, AdRation2 ration) {
        // Base setup runs first, then key and activity are read from the ration and the context.
        super.initAdapter(context, adViewManager, ration);
        // 广告配置的key
        key = ration.key;
        // 传递过来的主activity
        activity = (Activity) context;
    }

    @Override
    public void onAdClicked(AdBase entity) {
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
        // Handled exactly like onAdClose, with the same log text, so the base receives one close
        // notification either way.
        try {
            AdViewUtil.logInfo("onAdClose");
            super.onAdClosed(activity, key, ration);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup mLayout, int message, int type) {
        try {
            AdViewUtil.logInfo("onAdCustomCallback");
            // Layout, message and type pass through unchanged alongside the stored activity, key
            // and ration.
            super.onAdSpreadNotifyCustom(activity, key, ration, mLayout,
                    message, type);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ready events are ignored; the base hears only of receipt, display, clicks, closes, custom
     * notifications and failures.
     */
    @Override
    public void onAdReady(AdBase entity) {
    }

    @Override
    public void onConnectFailed(AdBase entity, String error) {
        try {
            AdViewUtil.logInfo("onConnectFailed:" + error);
            // The error string only goes to the log; the base gets the same failure call as the
            // missing-activity path in handle.
            super.onAdFailed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDisplayed(AdBase entity) {
        try {
            // Display is forwarded without logging, and an exception from the base is printed and
            // swallowed.
            super.onAdDisplyed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedAd(AdBase entity) {
        try {
            AdViewUtil.logInfo("onReceivedAd");
            // Receipt only notifies the base; nothing is shown or stored here.
            super.onAdRecieved(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
