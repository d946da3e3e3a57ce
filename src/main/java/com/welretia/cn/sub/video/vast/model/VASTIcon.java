/*
 * Reads an Icon element. Size, resources and clicks come from VASTResource under the icon's click
 * tag names. The position attributes are kept as raw strings, empty when absent.
 */
package com.welretia.cn.sub.video.vast.model;

import org.w3c.dom.Element;

/**
 * An Icon placed over the video at xPosition/yPosition.
 */
public class VASTIcon extends VASTResource {

	private static final long serialVersionUID = 1L;

	private final String xPosition;
	private final String yPosition;

	VASTIcon(Element e) {
		super(e, "IconClickThrough", "IconClickTracking");
		xPosition = e.getAttribute("xPosition");
		yPosition = e.getAttribute("yPosition");
	}

	public VASTClicks getIconClicks() {
		return clicks;
	}

	public String getXPosition() {
		return xPosition;
	}

	public String getYPosition() {
		return yPosition;
	}
}
