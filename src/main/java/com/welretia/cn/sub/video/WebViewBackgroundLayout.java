/*
 * A LinearLayout that asks the web view for a new background sized to its height each time its
 * size changes.
 */
package com.welretia.cn.sub.video;

import android.content.Context;
import android.widget.LinearLayout;

final class WebViewBackgroundLayout  extends LinearLayout  {
	
 
	private AdviewWebView webView;
	
 

	WebViewBackgroundLayout(AdviewWebView o, Context context) {
		super(context);
		webView = o;
	}
	
 
	
	 @Override
     protected final void onSizeChanged(int w, int h, int ow, int oh) {
            setBackgroundDrawable(webView.makeBackground(h));
	 }

}
