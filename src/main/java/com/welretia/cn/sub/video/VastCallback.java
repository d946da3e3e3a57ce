package com.welretia.cn.sub.video;

/**
 * Passes the player's events on to the manager's listener and gives the player the manager's
 * options (auto close, orientation).
 */
public class VastCallback {

	private final AdViewVideoManager owner;

	VastCallback(AdViewVideoManager owner) {
		this.owner = owner;
	}

	public void vastReady() {
		if (owner.listener != null) {
			owner.listener.onVideoStartPlayed();
		}
	}

	public void vastError(String msg) {
		if (owner.listener != null) {
			owner.listener.onPlayedError(msg);
		}
	}

	public void vastClick() {
		if (owner.listener != null) {
			owner.listener.onVideoClicked();
		}
	}

	public void vastComplete() {
		if (owner.listener != null) {
			owner.listener.onVideoFinished();
		}
	}

	public void vastDismiss() {
		if (owner.listener != null) {
			owner.listener.onVideoClosed();
		}
	}

	public boolean isAutoClose() {
		return owner.autoClose;
	}

	public int getOrientation() {
		return owner.orientation;
	}
}
