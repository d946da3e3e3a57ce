/*
 * Starts a video ad request in the background as soon as it is built, keeps the VAST text it gets
 * back, and plays it when asked. The constructor queues a request task with this object as its
 * load listener. onReceivedVideo or onFailedReceived then sets the ready flag and passes the
 * result on to the caller's listener. play builds a VastManager only after a non-empty body has
 * arrived.
 */
package com.welretia.cn.sub.video;

import android.content.Context;
import android.text.TextUtils;

import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.vast.VastManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AdViewVideoManager implements VideoLoadListener {

	private String videoVast;
	private boolean ready = false;
	private boolean passUrlToCallback = false;

	VastManager vastPlayer;
	boolean autoClose = false;
	int orientation = -1;

	AdViewVideoInterface listener;
	/**
	 * Static and single-threaded, so all instances share one queue and their requests run one at a
	 * time.
	 */
	private static ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	public static ScheduledExecutorService reportScheduler = Executors
			.newScheduledThreadPool(2);

	public void autoCloseEnable(boolean mAutoClose) {
		this.autoClose = mAutoClose;
	}

	public AdViewVideoManager(Context context, String appKey, String spaceKey,
			AdViewVideoInterface listener, boolean passUrlToCallback) {

		this.listener = listener;
		this.passUrlToCallback = passUrlToCallback;
		// Set before the task is queued, so the request reads the current server URL.
		AdLog.AD_SERVER_URL = AdLog.getServerUrl(context);
		// The two branches differ only in the last task argument.
		if (!this.passUrlToCallback) {
			scheduler.execute(new VideoRequestTask(context, appKey, spaceKey,
					this,6));
		} else {
			scheduler.execute(new VideoRequestTask(context, appKey, spaceKey,
					this,7));
		}
	}

	public String getVideoVast() {
		return videoVast;
	}

	@Override
	public void onFailedReceived(int code, String error) {
		ready = false;
		AdLog.logInfo("onFailedReceived = " + code + "   " + error);
		if (listener != null) {
			listener.onFailedReceivedVideo(error);
		}
	}

	@Override
	public void onReceivedVideo(String data) {
		if (!TextUtils.isEmpty(data)) {
			this.videoVast = data;
			ready = true;

			if (listener != null) {
				// Without passUrlToCallback the listener gets null, and the markup stays available
				// through getVideoVast.
				listener.onReceivedVideo(this.passUrlToCallback ? data : null);
			}
		} else {
			// An empty or null body counts as a failure, but it is not logged the way
			// onFailedReceived logs.
			ready = false;
			if (listener != null) {
				listener.onFailedReceivedVideo("EMPTY BODY");
			}
		}
	}

	public void setVideoOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void play(Context context) {
		if (ready) {
			vastPlayer = new VastManager(context, new VastCallback(this));
			vastPlayer.loadVast(videoVast);
		} else {
			AdLog.logInfo("video isn't ready yet");
		}
	}

}
