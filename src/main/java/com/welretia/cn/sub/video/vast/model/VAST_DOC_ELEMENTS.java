package com.welretia.cn.sub.video.vast.model;

/**
 * VAST element names the parser looks for.
 */
public enum VAST_DOC_ELEMENTS {
	vastAdTagURI("VASTAdTagURI");

	private final String value;

	VAST_DOC_ELEMENTS(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
