package com.welretia.cn.adapters;

import android.content.Context;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.video.AdViewVideoInterface;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

/**
 * Video adapter for network type 998: handle() requests the ad through the video SDK
 * (sub.video.AdViewVideoManager), showInstl() plays it, and the SDK's events go to the manager's
 * listener.
 */
public class AdViewVideoAdapter extends AdViewAdapter implements AdViewVideoInterface {
    private static final int UDSP = 998;

    private Context activity;
    private String key;
    private com.welretia.cn.sub.video.AdViewVideoManager videoManager;

    /** Registers under "998_video" when the video SDK is bundled. */
    public static void load(AdapterRegistry adapterRegistry) {
        try {
            if (Class.forName("com.welretia.cn.sub.video.AdViewVideoManager") != null) {
                adapterRegistry.register(UDSP + "_video", AdViewVideoAdapter.class);
            }
        } catch (ClassNotFoundException e) {
        }
    }

    public AdViewVideoAdapter() {
    }

    /** The context must be an Activity: the video SDK reads the screen from it. */
    @Override
    public void initAdapter(Context context, AdViewManager adViewManager, AdRation2 ration) {
        super.initAdapter(context, adViewManager, ration);
        this.key = ration.adKey;
        this.activity = context;
    }

    @Override
    public void handle() {
        AdViewUtil.logInfo("Into AdView video");
        videoManager = new com.welretia.cn.sub.video.AdViewVideoManager(activity, ration.appKey, ration.adId, this, false);
    }

    /** Plays the received ad (AdViewVideoManager.playVideo). */
    @Override
    public void showInstl(Context context) {
        if (videoManager != null) {
            videoManager.play(context);
        }
    }

    @Override
    public void onReceivedVideo(String data) {
        super.onAdRecieved(activity, key, ration);
    }

    @Override
    public void onFailedReceivedVideo(String msg) {
        AdViewUtil.logInfo("AdView video failure, msg=" + msg);
        super.onAdFailed(activity, key, ration);
    }

    @Override
    public void onVideoStartPlayed() {
        super.onAdStartPlay(activity, key, ration);
    }

    @Override
    public void onVideoClicked() {
        super.onAdClick(activity, key, ration);
    }

    @Override
    public void onVideoFinished() {
        super.onAdEndPlay(activity, key, ration, Boolean.TRUE);
    }

    @Override
    public void onVideoClosed() {
        super.onAdClosed(activity, key, ration);
    }

    @Override
    public void onPlayedError(String msg) {
        AdViewUtil.logInfo("AdView video play failure, msg=" + msg);
        super.onAdFailed(activity, key, ration);
    }
}
