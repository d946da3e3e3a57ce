package com.welretia.cn.sub.web;

import com.welretia.cn.sub.video.vast.model.VASTCreative;
import com.welretia.cn.sub.video.vast.model.VASTMediaFile;
import com.welretia.cn.sub.video.vast.model.VASTModel;
import com.welretia.cn.sub.video.vast.parser.VastListener;

public class AdHtmlRenderer {

    /**
     * Checks a parsed VAST ad before it is played.
     */
    public static class AdMessageDispatcher {

        /**
         * True when the ad has a linear creative with a media file the listener picks; that file
         * is then stored on the creative.
         */
        public static boolean validate(VASTModel model, VastListener listener) {
            VASTCreative creative = model.getAppropriateCreative();
            VASTMediaFile picked = creative == null ? null : listener.pickVideo(creative.getMediaFiles());
            if (picked == null) {
                return false;
            }
            creative.setPickedVideo(picked);
            return true;
        }
    }
}
