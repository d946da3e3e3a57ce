package com.welretia.cn.sub.video;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * The landing page of an ad click: shows the URL of extra "adview_url", zoomed out to fit once
 * loaded. Back goes back in the page's history first.
 */
public class AdviewWebView extends Activity {

	WebView innerWebView;
	private ZoomOutHandler zoomOutHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebViewBackgroundLayout layout = new WebViewBackgroundLayout(this, this);
		layout.setOrientation(LinearLayout.VERTICAL);
		zoomOutHandler = new ZoomOutHandler(this, getMainLooper());
		innerWebView = new WebView(this);
		innerWebView.getSettings().setJavaScriptEnabled(true);
		innerWebView.getSettings().setUseWideViewPort(true);
		innerWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				zoomOutHandler.sendEmptyMessage(0);
			}
		});
		layout.addView(innerWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		String url = getIntent().getStringExtra("adview_url");
		if (url != null) {
			innerWebView.loadUrl(url);
		}
	}

	/** A light vertical gradient as tall as the page area. */
	Drawable makeBackground(int height) {
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xFFFFFFFF, 0xFFDDDDDD});
		background.setSize(1, height);
		return background;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && innerWebView.canGoBack()) {
			innerWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		innerWebView.destroy();
		super.onDestroy();
	}
}
