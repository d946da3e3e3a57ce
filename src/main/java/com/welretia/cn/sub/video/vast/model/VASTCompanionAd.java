/*
 * Builds a companion from its element. Size, resources and clicks come from VASTResource under the
 * companion's click tags. Then each creativeView Tracking URL is added to the clicks'
 * tracking-event list.
 */
package com.welretia.cn.sub.video.vast.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.welretia.cn.sub.video.ad.XmlUtils;

/**
 * A Companion banner shown with the video.
 */
public class VASTCompanionAd extends VASTResource {

	private static final long serialVersionUID = 1L;

	VASTCompanionAd(Element e) {
		super(e, "CompanionClickThrough", "CompanionClickTracking");
		NodeList list = e.getElementsByTagName("Tracking");
		for (int i = 0; i < list.getLength(); i++) {
			Element tracking = (Element) list.item(i);
			String url = XmlUtils.getElementText(tracking);
			// Empty tracking texts are skipped.
			if ("creativeView".equals(tracking.getAttribute("event")) && url.length() > 0) {
				clicks.getTrackingEvent().add(url);
			}
		}
	}

	public VASTClicks getCompanionClicks() {
		return clicks;
	}
}
