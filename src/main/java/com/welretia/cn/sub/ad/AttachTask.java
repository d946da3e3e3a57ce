package com.welretia.cn.sub.ad;

/**
 * Posted when a NativeAdView is attached to a window: tells the listener the ad is ready and sends
 * the impression once the view is shown.
 */
final class AttachTask implements Runnable {
    private final NativeAdView adView;

    AttachTask(NativeAdView adView) {
        this.adView = adView;
    }

    @Override
    public void run() {
        if (adView.adListener != null) {
            adView.adListener.onAdReady(adView);
        }
        adView.sendImpression();
    }
}
