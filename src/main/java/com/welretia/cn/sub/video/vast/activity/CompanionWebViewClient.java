package com.welretia.cn.sub.video.vast.activity;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.vast.model.VASTCompanionAd;

import java.util.List;

/**
 * Companion广告WebViewClient.
 * 
 */
final class CompanionWebViewClient extends WebViewClient
{
    /** 广告活动对象. */
    private VASTAdActivity activity;
    /** 数据实体. */
    private VASTCompanionAd companionAd;

    CompanionWebViewClient(VASTAdActivity vastAdActivity, VASTCompanionAd companionAd)
    {
        super();
        activity = vastAdActivity;
        this.companionAd = companionAd;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view,
            String url)
    {
        Log.i("touch", "istouched="+activity.companionWebView.isTouched());
        // A load without a touch, such as the companion's own content, is not treated as a click.
        // The click point is the centre of the view: (bottom + top) / 2 vertically and (right +
        // left) / 2 horizontally. The default result is always returned.
        if (activity.companionWebView.isTouched())
        {
            String clickThrough = this.companionAd.getCompanionClicks().getClickThrough();

            AdLog.logInfo("clickThrough url: " + clickThrough);

            List clickTracking = this.companionAd.getCompanionClicks()
                    .getClickTracking();

            int centerY = (activity.companionWebView.getBottom() + activity.companionWebView.getTop()) / 2;
            int centerX = (activity.companionWebView.getRight() + activity.companionWebView.getLeft()) / 2;
            
            activity.handleClick(clickThrough, clickTracking, centerX, centerY);
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
