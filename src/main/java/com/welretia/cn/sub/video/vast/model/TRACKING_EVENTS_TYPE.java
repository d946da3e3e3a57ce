package com.welretia.cn.sub.video.vast.model;

/**
 * The linear tracking events the player fires; the names are the VAST event attribute values.
 */
public enum TRACKING_EVENTS_TYPE {
	start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, skip
}
