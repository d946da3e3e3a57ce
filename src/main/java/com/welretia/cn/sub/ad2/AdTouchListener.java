package com.welretia.cn.sub.ad2;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.welretia.cn.sub.util.AdUtils;

/** A touch on BannerAdView's web view (an image page, type 3, or an HTML ad, type 4): a click on the ad. */
final class AdTouchListener implements View.OnTouchListener {
	private BannerAdView adView = null;

	AdTouchListener(BannerAdView adView) {
		this.adView = adView;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// no click url
			String clickUrl = adView.adData.getClickUrl();
			if (TextUtils.isEmpty(clickUrl)) {
				return false;
			}

			if (!AdUtils.checkComponent(adView.getContext(),
					"com.welretia.cn.DownloadService", 4)) {
				return true;
			}

			if (!AdUtils.checkComponent(adView.getContext(),
                    "com.welretia.cn.sub.video.AdviewWebView", 1)) {
				return true;
			}

			if (adView.adConfig.getMode() == 1) {
				adView.openDownloadPage(adView.getContext(), adView.adData, clickUrl, true);
			} else {
				this.adView.onAdClick(null, -2, -2, clickUrl);

			}
			return true;
		}
		return false;
	}

}
