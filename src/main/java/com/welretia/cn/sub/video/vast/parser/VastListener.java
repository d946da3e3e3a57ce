package com.welretia.cn.sub.video.vast.parser;

import com.welretia.cn.sub.video.vast.model.VASTMediaFile;

import java.util.List;

/**
 * Chooses which of a linear creative's media files is played.
 */
public interface VastListener {

	/** Returns null when none of them can be played here. */
	VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles);
}
