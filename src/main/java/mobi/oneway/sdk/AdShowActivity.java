/*
 * Shows the ad's video player and web view in a full-screen black container and registers itself
 * with Unit while it lives. Its views, orientation, UI flags, watched key codes and id come from
 * the launching intent on first creation, or from the saved bundle when recreated. updateViews
 * decides which named views are attached. Each lifecycle step and each watched key press is sent
 * to the Unit event target through EventHub, tagged with activityId.
 */
package mobi.oneway.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.oneway.sdk.core.VideoPlayerView;
import mobi.oneway.sdk.event.LifecycleEvent;
import mobi.oneway.sdk.event.EventTarget;
import mobi.oneway.sdk.util.SdkLogger;
import mobi.oneway.sdk.util.ViewUtils;
import mobi.oneway.sdk.web.EventHub;
import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.port.Unit;

public class AdShowActivity extends Activity {
    /**
     * Set to 1 in each onCreate; nothing here increments or resets it.
     */
    public static int      activityCreatedCount = 0;
    public        boolean  released             = false;
    /**
     * Names of views to show; only "videoplayer" and "webview" attach anything.
     */
    private       String[] views;
    private       int      orientation          = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Kept so onSaveInstanceState can restore the flags after recreation.
     */
    private       int      systemUiVisibility;
    private       int      activityId;
    /**
     * Key codes that onKeyDown consumes and forwards; null means none are watched.
     */
    private ArrayList<Integer> keyEvents;
    private RelativeLayout container;
    boolean keepScreenOn;

    /**
     * A view already in the container is only moved to the front. Any other view is first detached
     * from its old parent, because a view can have one parent only, and then added full size.
     * Names processed later in updateViews end up on top.
     */
    private void attachView(View view) {

        if (view.getParent() != null && view.getParent().equals(container)) {

            container.bringChildToFront(view);
        } else {

            ViewUtils.removeFromParent(view);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.setMargins(0, 0, 0, 0);
            view.setPadding(0, 0, 0, 0);
            container.addView(view, params);
        }
    }

    /**
     * Idempotent: an existing container is kept.
     */
    private void initContainer() {

        if (container != null) {
            return;
        }

        container = new RelativeLayout(this);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ViewUtils.setBackground(container, new ColorDrawable(Color.BLACK));
    }

    /**
     * The player is stored statically on Player and reused; a new one is created only when none
     * exists.
     */
    private void ensureVideoPlayer() {

        if (Player.getVideoPlayerView() == null) {

            Player.setVideoPlayerView(new VideoPlayerView(this));
        }
    }

    /**
     * Stops and releases the player before clearing it, and clears the static reference even when
     * it was already null.
     */
    private void releaseVideoPlayer() {

        if (Player.getVideoPlayerView() != null) {

            ViewUtils.removeFromParent(Player.getVideoPlayerView());
            Player.getVideoPlayerView().stopPlayback();
            Player.getVideoPlayerView().release();
        }

        Player.setVideoPlayerView(null);
    }

    public void setOrientation(int orientation) {

        this.orientation = orientation;
        setRequestedOrientation(orientation);
    }

    public void setKeyEvents(ArrayList<Integer> keyEvents) {

        this.keyEvents = keyEvents;
    }

    /**
     * Releases views whose names were dropped, then attaches the new names in order. Example: old
     * {"videoplayer","webview"} and new {"webview"} give dropped {"videoplayer"}, so the player is
     * released and the web view is brought to the front. A null array counts as empty.
     */
    public void updateViews(String[] views) {

        if (views == null) {
            views = new String[0];
        }
        ArrayList<String> newViews = new ArrayList<String>(Arrays.asList(views));

        if (this.views == null) {
            this.views = new String[0];
        }
        ArrayList<String> droppedViews = new ArrayList<String>(Arrays.asList(this.views));
        // removeAll compares with equals, so the names are matched exactly when the difference is
        // computed.
        droppedViews.removeAll(newViews);

        for (String name : droppedViews) {
            if (name.equalsIgnoreCase("videoplayer")) {
                releaseVideoPlayer();
            } else if (name.equalsIgnoreCase("webview")) {
                ViewUtils.removeFromParent(EventHub.getCurrent().getWebView());
            }
        }

        this.views = views;
        for (String name : views) {
            if (name != null) {

	            View view;
                if (name.equals("videoplayer")) {

		            ensureVideoPlayer();
		            view = Player.getVideoPlayerView();
	            } else if (name.equals("webview")) {

		            // With no current EventHub there is no web view to show, so this fails with a
		            // NullPointerException after logging.
		            if (EventHub.getCurrent() == null) {

			            SdkLogger.error("create webview error!");
			            throw new NullPointerException();
		            }

                    view = EventHub.getCurrent().getWebView();
                } else {

		            continue;
	            }

	            attachView(view);
            }

	    }

    }

    /**
     * The flag is stored even when there is no window, so it is still saved. The method returns
     * false in that case and true once the window flag is applied.
     */
    public boolean setKeepScreenOn(boolean keepScreenOn) {

        this.keepScreenOn = keepScreenOn;
        if (getWindow() == null) {

            return false;
        }

        if (keepScreenOn) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        return true;
    }

    public String[] getViews() {

        return views;
    }

    public void notifyStoreClose() {

        EventHub.getCurrent()
	            .sendEvent(EventTarget.UNIT, LifecycleEvent.ON_STORE_CLOSE, Boolean.valueOf(isFinishing()), Integer.valueOf(activityId));
    }

    /**
     * The flags are stored before the version check so they persist for saving. It returns true
     * only when setSystemUiVisibility ran without throwing on API 11 or later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean setSystemUiFlags(int flags) {

	    boolean result = false;
        systemUiVisibility = flags;

		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			 try {

				 getWindow().getDecorView().setSystemUiVisibility(flags);
				 result = true;
			 } catch (Exception e) {

			    SdkLogger.exception("set setSystemUiVisibility error", e);
			 }
		 }

		return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
	    activityCreatedCount = 1;

        // Registers this activity with Unit before any views or events, so Unit can reach it from
        // the first lifecycle event.
        Unit.setAdShowActivity(this);
        initContainer();

        // addContentView fails for a view that already has a parent, so any previous parent is
        // cleared first.
        ViewUtils.removeFromParent(container);
        addContentView(container, container.getLayoutParams());
        LifecycleEvent lifecycleEvent;

	    // No saved bundle means a fresh launch, so the settings come from the intent extras.
	    // Missing extras leave the defaults: UNSPECIFIED orientation, flags 0 and activityId 0.
	    if (savedInstanceState == null) {

		    views = getIntent().getStringArrayExtra("views");
		    keyEvents = getIntent().getIntegerArrayListExtra("keyEvents");
		    if (getIntent().hasExtra("orientation")) {

				    orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

		    if (getIntent().hasExtra("systemUiVisibility")) {

				    systemUiVisibility = getIntent().getIntExtra("systemUiVisibility", 0);
			}

		    if (getIntent().hasExtra("activityId")) {

				    activityId = getIntent().getIntExtra("activityId", -1);
			}

		    lifecycleEvent = LifecycleEvent.ON_CREATE;
	    } else {

		    views = savedInstanceState.getStringArray("views");
		    orientation = savedInstanceState.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    systemUiVisibility = savedInstanceState.getInt("systemUiVisibility", 0);
		    keyEvents = savedInstanceState.getIntegerArrayList("keyEvents");
		    keepScreenOn = savedInstanceState.getBoolean("keepScreenOn");
		    activityId = savedInstanceState.getInt("activityId", -1);

		    // keepScreenOn is applied here only on restore; on a fresh launch it stays false and
		    // no window flag is set.
		    setKeepScreenOn(keepScreenOn);
		    lifecycleEvent = LifecycleEvent.ON_RESTORE;
	    }

	    setOrientation(orientation);
	    setSystemUiFlags(systemUiVisibility);

	    // The player is created early so that onResume's updateViews finds it ready.
	    if(views != null && Arrays.asList(views).contains("videoplayer")) {

		    ensureVideoPlayer();
	    }

	    // Sends ON_CREATE for a fresh launch, or ON_RESTORE after recreation.
	    EventHub.getCurrent()
			    .sendEvent(EventTarget.UNIT, lifecycleEvent, Integer.valueOf(activityId));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        EventHub.getCurrent()
		        .sendEvent(EventTarget.UNIT, LifecycleEvent.ON_DESTROY, Boolean.valueOf(isFinishing()), Integer.valueOf(activityId));
        // Clears Unit's reference only when it still points at this activity's id, so a newer
        // activity with another id stays registered.
        if (Unit.getCurrentAdShowActivityId() == activityId) {

            Unit.setAdShowActivity(null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Watched keys return true, so they are consumed and reported with their timing and repeat
        // count. All other keys return false.
        if (keyEvents != null && keyEvents.contains(Integer.valueOf(keyCode))) {

            EventHub.getCurrent()
		            .sendEvent(EventTarget.UNIT, LifecycleEvent.KEY_DOWN, Integer.valueOf(keyCode), Long.valueOf(event.getEventTime()), Long.valueOf(event.getDownTime()), Integer.valueOf(event.getRepeatCount()), Integer.valueOf(activityId));
            return true;
        } else {

            return false;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // When finishing, the web view is detached and the player released here, before ON_PAUSE
        // is sent.
        if (isFinishing()) {

            ViewUtils.removeFromParent(EventHub.getCurrent().getWebView());
            releaseVideoPlayer();
        }

        EventHub.getCurrent()
		        .sendEvent(EventTarget.UNIT, LifecycleEvent.ON_PAUSE, Boolean.valueOf(isFinishing()), Integer.valueOf(activityId));
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Reattaches the views each time the activity resumes, since onPause may have detached
        // them.
        updateViews(views);
        EventHub.getCurrent().sendEvent(EventTarget.UNIT, LifecycleEvent.ON_RESUME, Integer.valueOf(activityId));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Everything onCreate reads back from the bundle is saved here under the same keys.
        savedInstanceState.putInt("orientation", orientation);
        savedInstanceState.putInt("systemUiVisibility", systemUiVisibility);
        savedInstanceState.putIntegerArrayList("keyEvents", keyEvents);
        savedInstanceState.putBoolean("keepScreenOn", keepScreenOn);
        savedInstanceState.putStringArray("views", views);
        savedInstanceState.putInt("activityId", activityId);
    }

    @Override
    protected void onStart() {

        super.onStart();
        EventHub.getCurrent()
		        .sendEvent(EventTarget.UNIT, LifecycleEvent.ON_START, Integer.valueOf(activityId));
    }

    @Override
    protected void onStop() {

        super.onStop();
        EventHub.getCurrent()
		        .sendEvent(EventTarget.UNIT, LifecycleEvent.ON_STOP, Integer.valueOf(activityId));
    }
}
