/*
 * Handles clicks on the whole banner: nothing happens without a click URL or when either component
 * check fails; otherwise mode 1 opens the download page and other modes call onAdClick.
 */
package com.welretia.cn.sub.ad2;

import android.view.View;

import com.welretia.cn.sub.util.AdUtils;

final class AdClickListener implements View.OnClickListener {
	private BannerAdView adView = null;

	AdClickListener(BannerAdView adView) {
		this.adView = adView;
	}

	@Override
	public final void onClick(View view) {
		// no click url
		if (adView.adData.getClickUrl() == null) {
			return;

		}

		if (!AdUtils.checkComponent(this.adView.getContext(),
				"com.welretia.cn.DownloadService", 4)) {
			return;
		}

		if (!AdUtils.checkComponent(this.adView.getContext(),
                "com.welretia.cn.sub.video.AdviewWebView", 1)) {
			return;
		}
		
		// onAdClick receives null here, so it falls back to the ad's stored click URL.
		if (adView.adConfig.getMode() == 1) {
			adView.openDownloadPage(this.adView.getContext(), adView.adData, null, true);
		} else {
			this.adView.onAdClick(null, -2, -2, null);
		}
	}

}
