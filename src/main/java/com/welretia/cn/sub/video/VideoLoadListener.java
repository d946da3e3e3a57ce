package com.welretia.cn.sub.video;

/**
 * Result of a video request: the ad's VAST document, or a failure with its code and message.
 */
public interface VideoLoadListener {

	void onFailedReceived(int code, String error);

	void onReceivedVideo(String data);
}
