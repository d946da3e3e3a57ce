package com.welretia.cn.sub.callback;

import java.util.List;

/** What the native ad loader (sub.b.a) tells its listener (the native adapter). */
public interface NativeAdListener {
    /** Download progress, in percent, of an ad's app. */
    void onDownloadStatusChange(int percent);

    /** No ads: the reason (the server's message, or what went wrong). */
    void onNativeAdReceiveFailed(String errorCode);

    /** The ads received, NativeAdBean items in the server's order. */
    void onNativeAdReceived(List list);
}
