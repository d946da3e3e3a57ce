package com.welretia.cn.sub.video;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ZoomOutHandler extends Handler {
	
private AdviewWebView webView;
	
	ZoomOutHandler(AdviewWebView o, Looper loop) {
		super(loop);
		webView = o;
	}


	/**
	 * Runs on the given looper's thread. The message content is ignored.
	 */
	@Override
	public final void handleMessage(Message msg) {
		// zoom out as far as the web view allows
		while (webView.innerWebView.zoomOut());
		super.handleMessage(msg);
	}
}
