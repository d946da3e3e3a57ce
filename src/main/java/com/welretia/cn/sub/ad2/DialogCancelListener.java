/*
 * Runs when the interstitial's dialog is cancelled, and reads AdView's savedOrientation and
 * adListener at that moment rather than copies of them.
 */
package com.welretia.cn.sub.ad2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The interstitial's dialog went away: puts back the orientation DialogShowListener saved and tells
 * the listener.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final AdView adView;
    private final Context context;

    DialogCancelListener(AdView adView, Context context) {
        this.adView = adView;
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // -1 means no orientation was saved, so the activity keeps its current one; a context that
        // is not an Activity has none to restore.
        if (context instanceof Activity && adView.savedOrientation != -1) {
            ((Activity) context).setRequestedOrientation(adView.savedOrientation);
        }
        if (adView.adListener != null) {
            adView.adListener.onAdClose(adView);
        }
    }
}
