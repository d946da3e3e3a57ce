/*
 * STAND-IN for InMobi's ad SDK class com.inmobi.ads.InMobiNative (one native ad of that SDK, not
 * available here): only the members NativeAdInfo calls (network type 27); each prints the call.
 */
package com.inmobi.ads;

import android.view.View;

import java.util.Map;

public class InMobiNative {
    /** Tells InMobi the ad was clicked (extra parameters may be null); here: prints the call. */
    public void reportAdClick(Map<String, String> params) {
        System.out.println("[inmobi] reportAdClick(" + params + ") " + this);
    }

    /** Ties the view showing the ad to it, for InMobi's impression tracking; here: prints the call. */
    public static void bind(View view, InMobiNative ad) {
        System.out.println("[inmobi] bind(" + view + ", " + ad + ")");
    }
}
