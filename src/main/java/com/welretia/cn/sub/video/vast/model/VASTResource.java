/*
 * Reads the parts that companion and icon elements share when a subclass constructs it, passing
 * the tag names its click-through and click-tracking children use. Each resource text comes from
 * the first matching element at any depth and is null when there is none. The width and height are
 * never null; 0 means missing or not a number.
 */
package com.welretia.cn.sub.video.vast.model;

import com.welretia.cn.sub.video.ad.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * What a companion and an icon share: a size, an HTML, IFrame or static (image) resource, and
 * their clicks.
 */
public abstract class VASTResource implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer width;
	private final Integer height;
	private final String htmlValue;
	private final String iFrameValue;
	private final String staticValue;
	/**
	 * Package-private, so each subclass hands it out under its own getter name.
	 */
	final VASTClicks clicks;

	VASTResource(Element e, String throughTag, String trackingTag) {
		width = Integer.valueOf(XmlUtils.getIntAttribute(e, "width"));
		height = Integer.valueOf(XmlUtils.getIntAttribute(e, "height"));
		htmlValue = XmlUtils.getText(e, "HTMLResource");
		iFrameValue = XmlUtils.getText(e, "IFrameResource");
		staticValue = XmlUtils.getText(e, "StaticResource");
		clicks = new VASTClicks(e, throughTag, trackingTag);
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public String getHtmlValue() {
		return htmlValue;
	}

	public String getiFrameValue() {
		return iFrameValue;
	}

	public String getStaticValue() {
		return staticValue;
	}
}
