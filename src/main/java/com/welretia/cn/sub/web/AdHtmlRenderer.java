package com.welretia.cn.sub.web;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.web.listener.AdCallback;
import com.welretia.cn.sub.web.listener.AdListener;
import com.welretia.cn.sub.video.vast.model.VASTCreative;
import com.welretia.cn.sub.video.vast.model.VASTMediaFile;
import com.welretia.cn.sub.video.vast.model.VASTModel;
import com.welretia.cn.sub.video.vast.parser.VastListener;

/**
 * Shows HTML creatives: a layout holding one WebView whose page events go to an AdListener and
 * whose script bridge ("adview") goes to an AdCallback. The views load the HTML themselves.
 */
public class AdHtmlRenderer extends RelativeLayout {
    /** Page showing one downloaded image; the views put in image_path, bitmap_width, bitmap_height. */
    public static final String imageHtml = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
            + "<body style=\"margin:0;padding:0;\"><img src=\"image_path\" width=\"bitmap_width\" height=\"bitmap_height\"/></body></html>";

    private final WebView webView;
    private final AdListener adListener;
    private final boolean fill;

    /** fill: the web view fills this layout (true) or takes its content's size (false). */
    public AdHtmlRenderer(Context context, AdListener adListener, final AdCallback adCallback, boolean fill) {
        super(context);
        this.adListener = adListener;
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (AdHtmlRenderer.this.adListener == null) {
                    return false;
                }
                AdHtmlRenderer.this.adListener.handleUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (AdHtmlRenderer.this.adListener != null) {
                    AdHtmlRenderer.this.adListener.onReady();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return AdHtmlRenderer.this.adListener == null ? null : AdHtmlRenderer.this.adListener.interceptRequest(url);
            }
        });
        if (adCallback != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void openUrl(String url) { adCallback.openUrl(url); }

                @JavascriptInterface
                public void openClickUrl(String url) { adCallback.openClickUrl(url); }

                @JavascriptInterface
                public void openLink(String url) { adCallback.openLink(url); }

                @JavascriptInterface
                public void dialNumber(String number) { adCallback.dialNumber(number); }
            }, "adview");
        }
        this.fill = fill;
    }

    /** The web view, not yet placed: a caller may put it in its own layout (else loadAd places it here). */
    public WebView getWebView() {
        return webView;
    }

    /** The web view placed in this layout. */
    public WebView render() {
        if (webView.getParent() == null) {
            int size = fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            addView(webView, new RelativeLayout.LayoutParams(size, size));
        }
        return webView;
    }

    /** Sets the web view up for ad (placing it here unless the caller placed it): scripts on, page scaled to the creative's width. */
    public void loadAd(Context context, AdData ad) {
        render();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (ad != null && ad.getWidth() != null && ad.getWidth().intValue() > 0) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        webView.setBackgroundColor(0);
    }

    /** Touches on the creative go to listener (the view's click path for HTML ads). */
    public void setRenderListener(View.OnTouchListener listener) {
        webView.setOnTouchListener(listener);
    }

    /**
     * Checks a parsed VAST ad before it is played.
     */
    public static class AdMessageDispatcher {

        /**
         * True when the ad has a linear creative with a media file the listener picks; that file
         * is then stored on the creative.
         */
        public static boolean validate(VASTModel model, VastListener listener) {
            VASTCreative creative = model.getAppropriateCreative();
            VASTMediaFile picked = creative == null ? null : listener.pickVideo(creative.getMediaFiles());
            if (picked == null) {
                return false;
            }
            creative.setPickedVideo(picked);
            return true;
        }
    }
}
