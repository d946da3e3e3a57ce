package com.welretia.cn.sub.video.vast.model;

import com.welretia.cn.sub.video.ad.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Where a click on a video, companion or icon leads, the URLs it fires, and (companions) the URLs
 * fired when it is shown.
 */
public class VASTClicks implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String clickThrough;
	private final ArrayList<String> clickTracking;
	private final ArrayList<String> trackingEvent = new ArrayList<String>();

	VASTClicks(Element parent, String throughTag, String trackingTag) {
		clickThrough = XmlUtils.getText(parent, throughTag);
		clickTracking = XmlUtils.getTexts(parent, trackingTag);
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public List<String> getClickTracking() {
		return clickTracking;
	}

	public List<String> getTrackingEvent() {
		return trackingEvent;
	}
}
