/*
 * Reads one Creative element into a serializable form. The first Linear element found at any depth
 * marks the creative as linear. That element supplies the skip offset, the tracking URLs grouped
 * by known event type, the video clicks, the media files and the icons. Companions are collected
 * whether or not the creative is linear. The picked-video fields stay empty until setPickedVideo
 * copies in the chosen media file.
 */
package com.welretia.cn.sub.video.vast.model;

import com.welretia.cn.sub.video.ad.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One Creative of an ad: a Linear video (media files, tracking, clicks, icons, skip offset) or
 * CompanionAds.
 */
public class VASTCreative implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sequence;
	/**
	 * Package-private so VASTModel can test it directly when it looks for the first linear
	 * creative.
	 */
	final boolean linear;
	private int skipoffset;
	private final HashMap<TRACKING_EVENTS_TYPE, List<String>> trackings = new HashMap<TRACKING_EVENTS_TYPE, List<String>>();
	private VASTClicks videoClicks;
	private final ArrayList<VASTMediaFile> mediaFiles = new ArrayList<VASTMediaFile>();
	/**
	 * Stays null, not empty, until the first Icon is found.
	 */
	private ArrayList<VASTIcon> vastIcons;
	private final ArrayList<VASTCompanionAd> vastCompanionAds = new ArrayList<VASTCompanionAd>();
	private String pickedVideoUrl;
	private int pickedVideoWidth;
	private int pickedVideoHeight;

	VASTCreative(Element creative) {
		sequence = creative.getAttribute("sequence");
		Element e = XmlUtils.firstElement(creative, "Linear");
		linear = e != null;
		if (linear) {
			// The duration is parsed first because a percentage offset is taken of it. For
			// example, skipoffset 25% with Duration 00:00:30 gives 25 * 30 / 100 = 7 seconds.
			skipoffset = parseOffset(e.getAttribute("skipoffset"), parseSeconds(XmlUtils.getText(e, "Duration")));
			NodeList list = e.getElementsByTagName("Tracking");
			for (int i = 0; i < list.getLength(); i++) {
				Element tracking = (Element) list.item(i);
				TRACKING_EVENTS_TYPE type;
				try {
					// valueOf is case-sensitive and throws for any name outside the enum, such as
					// creativeView, so those events are skipped.
					type = TRACKING_EVENTS_TYPE.valueOf(tracking.getAttribute("event"));
				} catch (IllegalArgumentException notPlayed) {
					continue;
				}
				if (!trackings.containsKey(type)) {
					trackings.put(type, new ArrayList<String>());
				}
				// Tracking texts are added even when empty. One event can collect several URLs,
				// kept in document order.
				trackings.get(type).add(XmlUtils.getElementText(tracking));
			}
			Element clicks = XmlUtils.firstElement(e, "VideoClicks");
			videoClicks = clicks == null ? null : new VASTClicks(clicks, "ClickThrough", "ClickTracking");
			list = e.getElementsByTagName("MediaFile");
			for (int i = 0; i < list.getLength(); i++) {
				mediaFiles.add(new VASTMediaFile((Element) list.item(i)));
			}
			list = e.getElementsByTagName("Icon");
			for (int i = 0; i < list.getLength(); i++) {
				if (vastIcons == null) {
					vastIcons = new ArrayList<VASTIcon>();
				}
				vastIcons.add(new VASTIcon((Element) list.item(i)));
			}
		}
		NodeList companions = creative.getElementsByTagName("Companion");
		for (int i = 0; i < companions.getLength(); i++) {
			vastCompanionAds.add(new VASTCompanionAd((Element) companions.item(i)));
		}
	}

	/** "HH:MM:SS" or "HH:MM:SS.mmm" in whole seconds; 0 when empty or malformed. */
	private static int parseSeconds(String time) {
		try {
			String[] parts = time.trim().split(":");
			// For example, 00:01:05.500 gives 0 * 3600 + 1 * 60 + 5 = 65. A null string, a missing
			// part or a non-number throws and falls to the catch, which returns 0.
			return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
					+ (int) Double.parseDouble(parts[2]);
		} catch (Exception e) {
			return 0;
		}
	}

	/** A skipoffset as a time, or as a percentage of the duration. */
	private static int parseOffset(String offset, int duration) {
		if (offset != null && offset.trim().endsWith("%")) {
			try {
				// The multiply comes before the integer divide, so a small percentage of a short
				// duration is not lost to truncation before scaling.
				return Integer.parseInt(offset.trim().replace("%", "")) * duration / 100;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		// An absent or non-time offset fails the parse and gives 0, which getSkipoffset reports as
		// no skip.
		return parseSeconds(offset);
	}

	public String getSequence() {
		return sequence;
	}

	/** Seconds before the video can be skipped; 0 when it has no skipoffset. */
	public int getSkipoffset() {
		return skipoffset;
	}

	public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTrackings() {
		return trackings;
	}

	public VASTClicks getVideoClicks() {
		return videoClicks;
	}

	public ArrayList<VASTMediaFile> getMediaFiles() {
		return mediaFiles;
	}

	/** Null when the creative has no icon. */
	public ArrayList<VASTIcon> getVastIcons() {
		return vastIcons;
	}

	public ArrayList<VASTCompanionAd> getVastCompanionAds() {
		return vastCompanionAds;
	}

	/**
	 * Copies the file's three values, so the creative keeps no reference to the VASTMediaFile
	 * itself.
	 */
	public void setPickedVideo(VASTMediaFile file) {
		pickedVideoUrl = file.getUrl();
		pickedVideoWidth = file.getWidth();
		pickedVideoHeight = file.getHeight();
	}

	public String getPickedVideoUrl() {
		return pickedVideoUrl;
	}

	public int getPickedVideoWidth() {
		return pickedVideoWidth;
	}

	public int getPickedVideoHeight() {
		return pickedVideoHeight;
	}
}
