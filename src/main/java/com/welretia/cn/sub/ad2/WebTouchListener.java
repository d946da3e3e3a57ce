package com.welretia.cn.sub.ad2;

import android.view.MotionEvent;
import android.view.View;

import com.welretia.cn.sub.obj.AdData;

/**
 * A touch on the interstitial's web view (image page or HTML): a click, through AdView.onClick.
 */
final class WebTouchListener implements View.OnTouchListener {
    private final AdView adView;

    WebTouchListener(AdView adView, AdData adData) {
        this.adView = adView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            adView.onClick(v);
            return true;
        }
        return false;
    }
}
