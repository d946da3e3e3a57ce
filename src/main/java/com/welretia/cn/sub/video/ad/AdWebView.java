package com.welretia.cn.sub.video.ad;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView for companions and icons that remembers whether the user has touched it, so a page
 * load can be told from a click.
 */
public class AdWebView extends WebView {

	private boolean touched = false;

	public AdWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touched = true;
		return super.onTouchEvent(event);
	}

	public boolean isTouched() {
		return touched;
	}
}
