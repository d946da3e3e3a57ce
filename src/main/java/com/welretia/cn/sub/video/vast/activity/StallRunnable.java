package com.welretia.cn.sub.video.vast.activity;

import android.media.MediaPlayer;

/**
 * Ends a video that has not started within its time: handled as a media player time-out.
 */
final class StallRunnable implements Runnable {

	private final ProgressTimerTask task;

	StallRunnable(ProgressTimerTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.cancel();
		if (!task.activity.isFinishing()) {
			task.activity.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
		}
	}
}
