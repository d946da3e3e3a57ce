/*
 * STAND-IN for JD's ad SDK type com.jd.jdadsdk.NativeAdRef (one native ad of that SDK, not
 * available here): only the member NativeAdInfo calls (network type 7).
 */
package com.jd.jdadsdk;

import android.view.View;

public interface NativeAdRef {
    void onClicked(View view);
}
