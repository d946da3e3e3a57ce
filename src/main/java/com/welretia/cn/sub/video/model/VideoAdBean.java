/*
 * Holds the fields of one video ad from the server's answer. Setters fill it, and only the display
 * type and the first video URL are read back through getters. It is Serializable with a fixed
 * version id, so instances can be written out and read back.
 */
package com.welretia.cn.sub.video.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One video ad of the server's answer.
 */
public class VideoAdBean implements Serializable {

	/**
	 * Fixed at 1, so streams written by this class stay readable as long as its serialized fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String adId;
	private int adType;
	private String content;
	private String appId;
	private String downloadAppName;
	private String downloadAppIcon;
	private String downloadPackageName;
	/**
	 * This is boxed, so it reads null until set, while the primitive adType and orientation read
	 * 0.
	 */
	private Integer displayType;
	private String adLink;
	private int orientation;
	private String[] videoUrls;
	private Integer adWidth;
	private Integer adHeight;
	/**
	 * Both tracker maps are stored as passed, not copied, so later changes by the caller show
	 * through. Each key maps to an array of strings.
	 */
	private HashMap<String, String[]> eventTrackers;
	private HashMap<String, String[]> clickTrackers;

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setDownloadAppName(String downloadAppName) {
		this.downloadAppName = downloadAppName;
	}

	public void setDownloadAppIcon(String downloadAppIcon) {
		this.downloadAppIcon = downloadAppIcon;
	}

	public void setDownloadPackageName(String downloadPackageName) {
		this.downloadPackageName = downloadPackageName;
	}

	public void setDisplayType(Integer displayType) {
		this.displayType = displayType;
	}

	public Integer getDisplayType() {
		return displayType;
	}

	public void setAdLink(String adLink) {
		this.adLink = adLink;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setVideoUrls(String[] videoUrls) {
		this.videoUrls = videoUrls;
	}

	/** The first of "vs": the ad's VAST document. */
	public String getVideoUrl() {
		// Returns null both when no array was set and when the array is empty. Entries after the
		// first are never read by this class.
		return videoUrls == null || videoUrls.length == 0 ? null : videoUrls[0];
	}

	public void setAdWidth(Integer adWidth) {
		this.adWidth = adWidth;
	}

	public void setAdHeight(Integer adHeight) {
		this.adHeight = adHeight;
	}

	public void setEventTrackers(HashMap<String, String[]> eventTrackers) {
		this.eventTrackers = eventTrackers;
	}

	public void setClickTrackers(HashMap<String, String[]> clickTrackers) {
		this.clickTrackers = clickTrackers;
	}
}
