/*
 * STAND-IN for Baidu's ad SDK type com.baidu.mobad.feeds.NativeResponse (one native ad of that
 * SDK, not available here): only the members NativeAdInfo calls (network type 23).
 */
package com.baidu.mobad.feeds;

import android.view.View;

public interface NativeResponse {
    void handleClick(View view);

    void recordImpression(View view);
}
