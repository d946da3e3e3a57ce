/*
 * Adapts a native-ad loader to the manager's adapter contract. load registers the class under
 * "998_native" when the class it builds can be found, and initAdapter records the ration key and
 * the activity the manager holds for that key. handle builds the loader with this object as
 * listener and passes it the manager's ad count for the key. The listener methods forward failure,
 * download progress and received ads to the base class, turning each received bean into a
 * NativeAdInfo that keeps a reference back to the loader.
 */
package com.welretia.cn.natives.adapters;

import android.app.Activity;
import android.content.Context;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.natives.NativeAdInfo;
import com.welretia.cn.sub.b.a;
import com.welretia.cn.sub.callback.NativeAdListener;
import com.welretia.cn.sub.obj.NativeAdBean;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.ArrayList;
import java.util.List;

public class AdViewBIDAdapter extends AdViewAdapter implements NativeAdListener {

    private static int networkType() {
        return 998;
    }

    private a adNative;
    private String key;
    private Activity activity;

    public static void load(AdapterRegistry adapterRegistry) {
        try {
            // Class.forName throws ClassNotFoundException rather than returning null, so
            // registration is skipped, with a printed trace, only when the class is absent.
            if (Class.forName("com.welretia.cn.sub.b.a") != null) // check for class existence
                adapterRegistry.register(AdViewBIDAdapter.networkType() + "_native", AdViewBIDAdapter.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle() {
        super.handle();
        // Relies on initAdapter having run first, since activity, key and ration are set there;
        // adViewManagerReference.get() must still return a manager or the next line throws.
        adNative = new a(activity, ration.adId, ration.key2, this);
        adNative.setAdCount(adViewManagerReference.get().getAdCount(key));
    }

    @Override
    public void initAdapter(Context context, AdViewManager adViewManager, AdRation2 ration) {
        super.initAdapter(context, adViewManager, ration);
        this.key = ration.adKey;
        this.activity = (Activity) AdViewManager.getAdRationContext(this.key);
    }

    @Override
    public void onDownloadStatusChange(int percent) {
        super.onAdStatusChange(this.activity, this.key, this.ration, percent);
    }

    @Override
    public void onNativeAdReceiveFailed(String errorCode) {
        try {
            AdViewUtil.logInfo("AdviewBID failure, ErrorCode="+errorCode);
            super.onAdFailed(this.activity, this.key, this.ration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNativeAdReceived(List list) {
        try {
            // Receipt is reported before the converted list, and if conversion fails onAdReturned
            // is given null.
            super.onAdRecieved(this.activity, this.key, this.ration);
            super.onAdReturned(this.activity, this.key, this.ration, toNativeInfoList(list));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each bean into a NativeAdInfo in the same order; a null list or an element that is
     * not a NativeAdBean makes the whole call print the trace and return null rather than a
     * partial list.
     */
    public List toNativeInfoList(List list) {
        try {
            List infoList = new ArrayList();
            for (int i = 0; i < list.size(); ++i) {
                NativeAdBean bean = (NativeAdBean)list.get(i);
                NativeAdInfo info = new NativeAdInfo();
                info.setRation(this.ration);
                info.setOrigin(this.adNative);
                info.setId(bean.getAdId());
                info.setAdLogoFlag(bean.getAdLogoFlag());
                info.setAdIconFlag(bean.getAdIconFlag());
                info.setDescription(bean.getDesc());
                info.setTitle(bean.getTitle());
                AdViewUtil.logInfo("images "+bean.getImages());
                // Image and icon fields are copied only when the bean's image or icon object is
                // non-null; otherwise those setters are not called.
                if(null!=bean.getImages()){
                    info.setImageUrl(bean.getImageUrl());
                    info.setImageHeight(bean.getImageHeight());
                    info.setImageWidth(bean.getImageWidth());
                }

                AdViewUtil.logInfo("icon "+bean.getIcon());
                if(null!=bean.getIcon()){
                    info.setIconUrl(bean.getIconUrl());
                    info.setIconHeight(bean.getIconHeight());
                    info.setIconWidth(bean.getIconWidth());
                }
                infoList.add(info);
            }
            return infoList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
