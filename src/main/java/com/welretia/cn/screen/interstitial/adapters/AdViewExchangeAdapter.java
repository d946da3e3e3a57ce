package com.welretia.cn.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.sub.ad2.AdView;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdExtra;
import com.welretia.cn.util.obj.AdRation2;

import java.util.HashMap;

/**
 * 插屏广告适配器
 */
public class AdViewExchangeAdapter extends AdViewAdapter implements AdBidCallback {
    // 通知收到广告错误
    public static final int NOTIFYRECEIVEADERROR = 1;
    // 通知收到广告成功
    public static final int NOTIFYRECEIVEADOK = 0;
    public static final int NOTIFYREFRESHGIF = 2;
    public HashMap reportMaps = null;
    public AdView adFillView = null;
    private String key;
    // 传递过来的主activity
    private Context activity = null;
    // 是否收到广告
    private boolean isRecieved = false;

    /**
     * Registers this adapter under the key "996_instl" only when com.welretia.cn.sub.ad2.AdView can be
     * loaded. A ClassNotFoundException is swallowed, so nothing is registered if that class is
     * absent.
     */
    public static void load(AdapterRegistry adapterRegistry) {
        try {
            if (Class.forName("com.welretia.cn.sub.ad2.AdView") != null) {
                adapterRegistry.register(networkType()
                        + "_instl", AdViewExchangeAdapter.class);
            }
        } catch (ClassNotFoundException e) {
        }
    }

    private static int networkType() {
        return 996;
    }

    /**
     * Detaches the received ad view from its parent layout. Exceptions are only printed, so
     * cleanup never throws to the caller.
     */
    @Override
    public void clean() {
        try {
            if (adFillView != null) {
                adFillView.clearParentLayout(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until an ad has arrived. Then in UNSPECIFIED control mode the layout is returned; in
     * any other mode it is returned while a received ad has not yet been consumed by a show.
     */
    @Override
    public View getContentView() {
        if (adFillView != null && (isRecieved
                || AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED))
            return adFillView.getParentLayout();
        else
            return null;
    }

    /**
     * Starts an asynchronous request with colors taken from this key's extra config. The result
     * comes back through the AdBidCallback methods below.
     */
    @Override
    public void handle() {
        // 获取自定义的配置
        AdExtra extra = adViewManagerReference.get()
                .getExtra(key);
        // 构建色彩
        int backgroundColor = Color.rgb(extra.backgroundRed, extra.backgroundGreen,
                extra.backgroundBlue);
        int foregroundColor = Color.rgb(extra.foregroundRed, extra.foregroundGreen,
                extra.foregroundBlue);
        // 请求广告
        AdView adView = new AdView(activity,
                ration.placementId, ration.key2,
                ration.type, backgroundColor, foregroundColor,
                ration.logo, AdViewManager.getConfiguration().runMode == InitConfiguration.RunMode.TEST);
        // 准备广告
        adView.setAdCallback(this);
        adView.setHorizontalScrollBarEnabled(false);
        adView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void initAdapter(Context context, AdViewManager adViewManager,
                            AdRation2 ration) {
        super.initAdapter(context, adViewManager, ration);
        // 保存广告配置的key和对应的activity
        this.key = ration.key;
        // The activity is looked up by the ration key rather than taken from the context argument,
        // and it must be an Activity or the cast fails.
        this.activity = (Activity) AdViewManager
                .getAdRationContext(key);
    }

    @Override
    public void onAdClicked(AdBase adEntity) {
        try {
            AdViewUtil.logInfo("onAdClicked");
            super.onAdClick(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClose(AdBase adEntity) {
        try {
            AdViewUtil.logInfo("onAdClose");
            super.onAdClosed(activity, key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosedByUser(AdBase adEntity) {
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup mLayout, int message, int type) {
    }

    @Override
    public void onAdReady(AdBase adEntity) {
    }

    @Override
    public void onConnectFailed(AdBase entity, String error) {
        try {
            AdViewUtil.logInfo("onConnectFailed:" + error);
            super.onAdFailed(activity, key,
                    ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisplayed(AdBase adEntity) {
    }

    @Override
    public void onReceivedAd(AdBase adEntity) {
        try {
            AdViewUtil.logInfo("onReceivedAd");
            this.adFillView = (AdView) adEntity;
            isRecieved = true;
            adFillView.renderAd(adEntity.adData);

            super.onAdRecieved(activity, key,
                    ration);
            // A show was asked for before the ad arrived, so it is served here. Clearing both
            // flags stops showInstl from showing the same ad a second time; in USERCONTROL mode
            // the ad stays for getContentView.
            if (isShow) {
                isShow = false;
                if (AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) {
                    isRecieved = false;
                    show(null);
                } else
                    AdUtils
                            .logInfo("You've setted USERCONTROL Mode,please care about onRecieved interfaces's result or handle getContentView() method");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Display is reported only when showDialog returns true.
     */
    public void show(Context context) {
        try {
            if (adFillView.showDialog(context))
                super.onAdDisplyed(activity,
                        key, ration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void showInstl(Context context) {
        try {
            // The flag is cleared before showing, so one received ad is shown at most once.
            // Outside UNSPECIFIED mode it stays set: the app displays the ad through getContentView.
            if (isRecieved) {
                if (AdViewManager.getConfiguration().instlControlMode == InitConfiguration.InstlControlMode.UNSPECIFIED) {
                    isRecieved = false;
                    show(context);
                } else
                    AdUtils
                            .logInfo("You've setted USERCONTROL Mode,please care about onRecieved interfaces's result or handle getContentView() method");
            }
            // Runs whether or not an ad was received.
            super.showInstl(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
