/*
 * STAND-IN for Tencent's ad SDK type com.qq.e.ads.nativ.NativeADDataRef (one native ad of that
 * SDK, not available here): only the members NativeAdInfo calls (network type 24).
 */
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    void onClicked(View view);

    void onExposured(View view);
}
