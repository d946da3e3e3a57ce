/*
 * Chooses the media file to play from a linear creative's list. As the VastListener, it skips
 * files with no URL or with a MIME type outside the three listed. Among the rest it keeps the one
 * whose pixel area is closest to the screen's area. The screen size is read from the context's
 * display metrics on every call.
 */
package com.welretia.cn.sub.video.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.welretia.cn.sub.video.vast.model.VASTMediaFile;
import com.welretia.cn.sub.video.vast.parser.VastListener;

import java.util.List;

/**
 * Picks the media file the device can play whose size is nearest the screen's.
 */
public class MediaFilePicker implements VastListener {

	private static final String[] SUPPORTED_TYPES = {"video/mp4", "video/3gpp", "video/webm"};

	private final Context context;

	public MediaFilePicker(Context context) {
		this.context = context;
	}

	@Override
	public VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles) {
		if (mediaFiles == null) {
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		long screenArea = (long) dm.widthPixels * dm.heightPixels;
		VASTMediaFile best = null;
		long bestDiff = Long.MAX_VALUE;
		for (VASTMediaFile file : mediaFiles) {
			if (TextUtils.isEmpty(file.getUrl()) || !isSupported(file.getType())) {
				continue;
			}
			// This compares areas, not aspect ratios. On a 1080x1920 screen (2,073,600 pixels), a
			// 1280x720 file (921,600) is off by 1,152,000 and a 1920x1080 file is off by 0, so the
			// 1920x1080 file wins. On a tie the earlier file stays, because the test is strict.
			long diff = Math.abs((long) file.getWidth() * file.getHeight() - screenArea);
			if (diff < bestDiff) {
				best = file;
				bestDiff = diff;
			}
		}
		return best;
	}

	private static boolean isSupported(String type) {
		for (String t : SUPPORTED_TYPES) {
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
}
