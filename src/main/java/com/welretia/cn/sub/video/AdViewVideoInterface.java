package com.welretia.cn.sub.video;

/**
 * The app's listener for one AdViewVideoManager: the request's result, then the playback events.
 */
public interface AdViewVideoInterface {

	void onReceivedVideo(String data);

	void onFailedReceivedVideo(String msg);

	/** The ad was parsed and its player started. */
	void onVideoStartPlayed();

	void onVideoClicked();

	/** The last ad of the document played to its end (or was skipped there). */
	void onVideoFinished();

	void onVideoClosed();

	/** The VAST document could not be used, or the media player failed. */
	void onPlayedError(String msg);
}
