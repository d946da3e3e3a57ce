package com.welretia.cn.sub.ad2;

import android.view.View;

/**
 * The interstitial's close button: cancels its dialog (DialogCancelListener does the rest).
 */
final class ImageClickListener implements View.OnClickListener {
    private final AdView adView;

    ImageClickListener(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void onClick(View view) {
        if (adView.dialog != null && adView.dialog.isShowing()) {
            adView.dialog.cancel();
        }
    }
}
