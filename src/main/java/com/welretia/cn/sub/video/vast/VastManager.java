package com.welretia.cn.sub.video.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welretia.cn.sub.video.VastCallback;
import com.welretia.cn.sub.video.vast.activity.VASTAdActivity;

import java.util.ArrayList;

/**
 * Parses a VAST document off the UI thread, then starts VASTAdActivity with its ads. The activity
 * reaches the player through instance; its events go to the callback on the UI thread.
 */
public class VastManager {

	/** The player whose ads the activity shows; set before the activity starts. */
	public static VastManager instance;

	Context context;
	ArrayList vastModels;
	private final VastCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public VastManager(Context context, VastCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void loadVast(String vastText) {
		new Thread(new VastFetchTask(this, vastText)).start();
	}

	void onVastParsed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance = VastManager.this;
				Intent intent = new Intent(context, VASTAdActivity.class);
				intent.putExtra("vastModels", vastModels);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				callback.vastReady();
			}
		});
	}

	void onVastError(final int code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.vastError("VAST_ERROR_" + code);
			}
		});
	}

	/** A click-through leaves the video. */
	public void pauseAd() {
		callback.vastClick();
	}

	/** True when the activity closes itself after the last ad. */
	public boolean isFinished() {
		return callback.isAutoClose();
	}

	/** The last ad has played. */
	public void resumeAd() {
		callback.vastComplete();
	}

	public void closeAd() {
		callback.vastDismiss();
	}

	/** -1 follows the device. */
	public int getOrientation() {
		return callback.getOrientation();
	}

	public void reportError(int what) {
		callback.vastError("MEDIA_ERROR_" + what);
	}
}
