package com.welretia.cn.sub.web.listener;

/**
 * Calls that an HTML creative's script makes through the "adview" bridge of AdHtmlRenderer.
 */
public interface AdCallback {
    void openUrl(String url);

    void openClickUrl(String url);

    void openLink(String url);

    void dialNumber(String number);
}
