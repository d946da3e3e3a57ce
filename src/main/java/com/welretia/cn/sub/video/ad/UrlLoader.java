package com.welretia.cn.sub.video.ad;

import android.text.TextUtils;

/**
 * 启动对url的处理.
 * 
 */
public class UrlLoader
{
	/**
	 * 在新线程中处理url.
	 * 
	 * @param url
	 *            加载url
	 */
	public static void loadUrl(final String url)
	{
		// Only a non-empty url starts an AdStatsTracker thread; null or empty is just logged.
		if (!TextUtils.isEmpty(url))
		{
            new AdStatsTracker(url).start();
		} else
		{
		    AdLog.logInfo("url is null or empty");
		}
	}
}
