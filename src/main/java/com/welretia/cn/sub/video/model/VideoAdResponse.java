package com.welretia.cn.sub.video.model;

/**
 * The ad server's answer to a video request.
 */
public class VideoAdResponse {

	private int result;
	private String ads;
	private int adCount;
	private String msg;

	public void setResult(int result) {
		this.result = result;
	}

	/** The "ad" array as JSON text. */
	public void setAds(String ads) {
		this.ads = ads;
	}

	public String getAds() {
		return ads;
	}

	public void setAdCount(int adCount) {
		this.adCount = adCount;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
