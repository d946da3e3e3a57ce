package com.welretia.cn.sub.web.listener;

import android.webkit.WebResourceResponse;

/**
 * Page events of an HTML creative shown by AdHtmlRenderer.
 */
public interface AdListener {
    /** The creative's page has finished loading. */
    void onReady();

    /** The creative navigates to url (a click or an mraid:// command). */
    void handleUrl(String url);

    /** The creative's page asks for url; null lets the web view load it itself. */
    WebResourceResponse interceptRequest(String url);
}
