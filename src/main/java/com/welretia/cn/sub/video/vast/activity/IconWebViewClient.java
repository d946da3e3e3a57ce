package com.welretia.cn.sub.video.vast.activity;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.vast.model.VASTIcon;

import java.util.List;

/**
 * Icon广告WebViewClient.
 * 
 */
final class IconWebViewClient extends WebViewClient
{
    /** 广告活动对象. */
    private VASTAdActivity activity;
    /** 数据实体. */
    private VASTIcon icon;

    IconWebViewClient(VASTAdActivity vastAdActivity, VASTIcon icon)
    {
        super();
        activity = vastAdActivity;
        this.icon = icon;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view,
            String url)
    {
        Log.i("touch", "istouched="+activity.iconWebView.isTouched());
        // Only a load while the icon view is touched counts as a click. The point passed on is the
        // view centre, e.g. top 100 and bottom 200 give 150. The default result is returned either
        // way.
        if (activity.iconWebView.isTouched())
        {
            String clickThrough = this.icon.getIconClicks().getClickThrough();

            AdLog.logInfo("clickThrough url: " + clickThrough);

            List clickTracking = this.icon.getIconClicks()
                    .getClickTracking();

            int centerY = (activity.iconWebView.getBottom() + activity.iconWebView.getTop()) / 2;
            int centerX = (activity.iconWebView.getRight() + activity.iconWebView.getLeft()) / 2;

            activity.handleClick(clickThrough, clickTracking, centerX, centerY);
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
