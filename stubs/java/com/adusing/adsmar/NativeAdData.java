/*
 * STAND-IN for adusing's ad SDK type com.adusing.adsmar.NativeAdData (one native ad of that SDK,
 * not available here): only the members NativeAdInfo calls (network type 74).
 */
package com.adusing.adsmar;

import android.view.View;

public interface NativeAdData {
    void onAdClick(View view);

    void onAdShow(View view);
}
