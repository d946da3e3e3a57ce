package com.welretia.cn.sub.video.ad;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires one tracking URL (a GET) on its own thread; the answer is only logged.
 */
class AdStatsTracker extends Thread {

	private final String url;

	AdStatsTracker(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			AdLog.logInfo("tracking " + url + " -> " + conn.getResponseCode());
		} catch (Exception e) {
			AdLog.logInfo("tracking " + url + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
