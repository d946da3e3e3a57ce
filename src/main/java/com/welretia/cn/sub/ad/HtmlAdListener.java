package com.welretia.cn.sub.ad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.welretia.cn.sub.obj.AdConfig;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;

/**
 * Touches on a NativeAdView's HTML creative: taken through the view's own touch and click path.
 */
final class HtmlAdListener implements View.OnTouchListener {
    private final NativeAdView adView;

    HtmlAdListener(NativeAdView adView, Context context, AdData adData, AdConfig adConfig, AdRequest request, AdData renderData) {
        this.adView = adView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return adView.onTouch(v, event);
    }
}
