package mobi.oneway.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import mobi.oneway.sdk.port.Unit;

/** Opens AdShowActivity with the video player for one show of a placement. */
class VideoShowTask implements Runnable {
    private final Activity activity;
    private final String placementId;

    VideoShowTask(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        ArrayList<Integer> keyEvents = new ArrayList<Integer>();
        keyEvents.add(KeyEvent.KEYCODE_BACK);
        Intent intent = new Intent(activity, AdShowActivity.class);
        intent.putExtra("views", new String[]{"videoplayer"});
        intent.putExtra("keyEvents", keyEvents);
        intent.putExtra("orientation", activity.getRequestedOrientation());
        intent.putExtra("systemUiVisibility", View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        intent.putExtra("activityId", Unit.newShow(placementId));
        activity.startActivity(intent);
    }
}
