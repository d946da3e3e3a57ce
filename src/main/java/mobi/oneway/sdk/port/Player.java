package mobi.oneway.sdk.port;

import mobi.oneway.sdk.core.VideoPlayerView;

/** Holds the ad's video player while an ad activity shows it. */
public final class Player {
    private static VideoPlayerView videoPlayerView;

    private Player() {
    }

    public static VideoPlayerView getVideoPlayerView() {
        return videoPlayerView;
    }

    public static void setVideoPlayerView(VideoPlayerView view) {
        videoPlayerView = view;
    }
}
