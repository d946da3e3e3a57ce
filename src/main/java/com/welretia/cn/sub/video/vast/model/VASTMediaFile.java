/*
 * Copies one MediaFile element. The URL is the element's joined, trimmed text and CDATA, and the
 * type attribute is kept as given. Width and height become 0 when missing or not numbers;
 * MediaFilePicker then compares these sizes by area.
 */
package com.welretia.cn.sub.video.vast.model;

import com.welretia.cn.sub.video.ad.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One MediaFile of a linear creative: its URL, MIME type and size.
 */
public class VASTMediaFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final String type;
	private final int width;
	private final int height;

	VASTMediaFile(Element e) {
		url = XmlUtils.getElementText(e);
		type = e.getAttribute("type");
		width = XmlUtils.getIntAttribute(e, "width");
		height = XmlUtils.getIntAttribute(e, "height");
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
