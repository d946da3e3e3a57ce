/*
 * Posted on attach: notifies any listener that the view is ready, then calls reportImpression when
 * the loaded flag is still unset.
 */
package com.welretia.cn.sub.ad2;

final class AdReadyNotifier implements Runnable {
	private BannerAdView adView;

	AdReadyNotifier(BannerAdView adView) {
		this.adView = adView;
	}

	@Override
	public final void run() {
		if (adView.adListener != null) {
			this.adView.adListener.onAdReady(this.adView);
		}

		if (!BannerAdView.isLoaded(this.adView)) {
			this.adView.reportImpression();
		}

	}
}
