package mobi.oneway.sdk.core;

import android.content.Context;
import android.widget.VideoView;

/** The ad's video player, attached by AdShowActivity and driven by the Unit port. */
public class VideoPlayerView extends VideoView {
    public VideoPlayerView(Context context) {
        super(context);
    }

    /** Drops the listeners, so a released player reports nothing more. */
    public void release() {
        setOnPreparedListener(null);
        setOnCompletionListener(null);
        setOnErrorListener(null);
    }
}
