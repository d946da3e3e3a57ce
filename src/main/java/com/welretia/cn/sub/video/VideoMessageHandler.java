package com.welretia.cn.sub.video;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welretia.cn.sub.video.model.VideoAdBean;

import java.io.Serializable;

/**
 * Turns dispatched results into listener calls: what 1 delivers the ad's video URL, what 2
 * delivers error code 2 and a message.
 */
public final class VideoMessageHandler extends Handler {

	private VideoLoadListener listener = null;

	public VideoMessageHandler(VideoLoadListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// 1: ad received, 2: request failed
		switch (msg.what) {
		case 1:
			if (listener != null) {
				// With a listener set, the sender must put a VideoAdBean under "adsBean".
				Serializable srb = msg.getData().getSerializable("adsBean");
				VideoAdBean bean = (VideoAdBean) srb;
				listener.onReceivedVideo(bean.getVideoUrl());
			}
			break;
		case 2:
			String errmsg = msg.getData().getString("msg");
			// The listener always receives a non-empty message.
			if(TextUtils.isEmpty(errmsg)){
				errmsg = "Unknow Error";
			}
			if (listener != null) {
				listener.onFailedReceived(2, errmsg);
			}
			break;
		default:
			break;
		}
	}
}
