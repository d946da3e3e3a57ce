/*
 * Runs one ExampleActivity job under Robolectric, playing both the host and the player. main
 * passes the job and an optional server base URL as system properties to a JUnit run. The test
 * starts the activity, then every tick sleeps 50 ms, advances the main looper's clock by 50 ms and
 * calls step, for 20 s, or 40 s for "banner". step forwards new ADViewLoader log lines, starts the
 * activities the app asked for, tears down finished ones, diffs the view trees against the last
 * tick, and drives dialogs and video views with timed taps and playback. Timing maps hold tick
 * times in ms, which are always multiples of 50, so the exact-equality checks each match exactly
 * one tick.
 */
package com.welretia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.welretia.testing.TestServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the example app under Robolectric (the Android host here) for one job: starts
 * ExampleActivity, runs the UI thread in near real time, starts the activities the SDK asks for
 * (a video in them plays to its end after 2 s), and prints the SDK's callbacks to the app (log tag
 * ADViewLoader) and the views that appear or leave (in dialogs too: the player closes a dialog's ad
 * after 3 s with its close button, view 10006). Unity messages are printed by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    /**
     * Controllers of the activities still alive; step removes each one once it is finishing.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** The length a video "has" here: prepared when it appears, it plays through in 2 s. */
    private static final int VIDEO_MS = 15000;
    /**
     * VideoView to the tick it first appeared. The value is set to -1 once completion fires, so
     * the view is never seeked, tapped or completed again.
     */
    private final Map<VideoView, Long> videos = new IdentityHashMap<>();
    /**
     * VideoView to the tick its completion fired, used for the close tap one second later.
     */
    private final Map<VideoView, Long> ended = new IdentityHashMap<>();
    /**
     * Description of each view seen on the last tick; step replaces the whole map every tick,
     * which is why it is not final.
     */
    private Map<View, String> shown = new IdentityHashMap<>();
    /**
     * Dialog to the tick it was first seen showing.
     */
    private final Map<Dialog, Long> dialogs = new IdentityHashMap<>();
    /**
     * Index of the first ShadowLog entry not yet examined, so each log line is printed at most
     * once.
     */
    private int logs;

    @Test
    public void run() throws Exception {
        String job = System.getProperty("job");
        String server = System.getProperty("server", "");
        // With a server given, both meta-data entries point to it; AdConfigLoader reads
        // WELRETIA_ADVIEW_SERVER for its requests.
        if (!server.isEmpty()) {
            TestServer.setMetaData("WELRETIA_ADVIEW_SERVER", server);
            TestServer.setMetaData("WELRETIA_ONEWAY_SERVER", server);
        }
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[example] job " + job + ", application " + app.getClass().getName());
        run(new Intent(app, ExampleActivity.class).putExtra("job", job));
        long seconds = job.equals("banner") ? 40 : 20;
        // 20 s gives 400 ticks. The real sleep lets background threads, such as the SDK's
        // scheduler and network, move at about the pace of the looper clock.
        for (long ms = 0; ms < seconds * 1000; ms += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            step(ms);
        }
    }

    private void run(Intent intent) throws Exception {
        // Loads the intent's component class, so this serves ExampleActivity and any activity the
        // SDK starts. It throws if the class is absent or is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[host] start " + type.getSimpleName());
        running.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void step(long now) throws Exception {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            if ("ADViewLoader".equals(items.get(logs).tag)) {
                System.out.println("[callback] " + items.get(logs).msg);
            }
        }
        Intent next;
        // Drains every queued start each tick; an activity created inside this loop that starts
        // another is picked up in the same pass.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            run(next);
        }
        Map<View, String> seen = new IdentityHashMap<>();
        // Iterates over a copy, since finished controllers are removed from running inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                System.out.println("[host] " + c.get().getClass().getSimpleName() + " finished");
                // A finishing activity is taken through pause, stop and destroy and dropped, so
                // its views are missing from seen and get reported as removed.
                c.pause().stop().destroy();
                running.remove(c);
            } else {
                collect(c.get().findViewById(android.R.id.content), seen, c.get().getClass().getSimpleName());
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                collect(d.findViewById(android.R.id.content), seen, "Dialog");
                // putIfAbsent returns null on first sight and records now; afterwards it returns
                // that first tick. The close tap fires only on the tick exactly 3000 ms later, and
                // only if view 10006 exists then.
                Long since = dialogs.putIfAbsent(d, now);
                if (since != null && now - since == 3000 && d.findViewById(10006) != null) {
                    System.out.println("[host] tap on the dialog's close button");
                    tap(d.findViewById(10006));
                }
            }
        }
        for (Map.Entry<View, String> e : seen.entrySet()) {
            // Diff against the last tick: a new view is "added"; a known view whose description
            // changed (text, tag or parent) is "now".
            if (!shown.containsKey(e.getKey())) {
                System.out.println("[view] added " + e.getValue());
            } else if (!shown.get(e.getKey()).equals(e.getValue())) {
                System.out.println("[view] now " + e.getValue());
            }
            // A VideoView gets its start tick the first time it is seen. If it already has an
            // OnPreparedListener, it is given the VIDEO_MS duration and told at once that it is
            // prepared; otherwise it is tracked but never prepared.
            if (e.getKey() instanceof VideoView && !videos.containsKey(e.getKey())) {
                videos.put((VideoView) e.getKey(), now);
                ShadowVideoView video = shadowOf((VideoView) e.getKey());
                if (video.getOnPreparedListener() != null) {
                    video.setDuration(VIDEO_MS);
                    video.getOnPreparedListener().onPrepared(null);
                }
            }
        }
        // Views in the last snapshot but not in this one have left.
        for (Map.Entry<View, String> e : shown.entrySet()) {
            if (!seen.containsKey(e.getKey())) {
                System.out.println("[view] removed " + e.getValue());
            }
        }
        shown = seen;
        for (Map.Entry<VideoView, Long> v : videos.entrySet()) {
            if (v.getValue() >= 0) {
                // Position grows 7.5 times faster than real time and is capped at VIDEO_MS: 1000
                // ms after appearing it seeks to 7500, and from 2000 ms on to 15000.
                v.getKey().seekTo((int) Math.min(VIDEO_MS, (now - v.getValue()) * VIDEO_MS / 2000));
            }
            // The tap on the video itself happens once, exactly one second after it appeared.
            if (v.getValue() >= 0 && now - v.getValue() == 1000) {
                System.out.println("[host] tap on the video");
                tap(v.getKey());
            }
            // Completion needs 2000 ms elapsed and a completion listener; while no listener is set
            // it is retried each tick. Setting -1 first stops every other check on this view, and
            // onCompletion gets a null player.
            if (v.getValue() >= 0 && now - v.getValue() >= 2000 && shadowOf(v.getKey()).getOnCompletionListener() != null) {
                String source = shadowOf(v.getKey()).getVideoPath();
                System.out.println("[host] video " + (source != null ? source : shadowOf(v.getKey()).getVideoURIString()) + " played to its end");
                v.setValue(-1L);
                ended.put(v.getKey(), now);
                shadowOf(v.getKey()).getOnCompletionListener().onCompletion(null);
            }
        }
        for (Map.Entry<VideoView, Long> v : ended.entrySet()) {
            // One second after completion the close label is tried, once.
            if (now - v.getValue() == 1000) {
                tapVideoClose(v.getKey());
            }
        }
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Always taps at (10, 10) in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A second after the end the player taps the video's close label (VASTAdActivity's view 10001). */
    private static void tapVideoClose(VideoView video) {
        // Searches the root of the video's view tree, and acts only when the label is visible.
        // performClick runs its click listener directly, without a touch.
        View close = video.getRootView().findViewById(10001);
        if (close != null && close.getVisibility() == View.VISIBLE) {
            System.out.println("[host] tap on the video's close label");
            close.performClick();
        }
    }

    /**
     * Pre-order walk of the tree. Each description holds the class name, the tag, quoted text only
     * for a non-empty TextView that is shown, and the place plus the parent's simple name. A
     * TextView becoming visible therefore changes its description and is reported as "now".
     */
    private static void collect(View view, Map<View, String> into, String where) {
        if (view == null) {
            return;
        }
        into.put(view, view.getClass().getName() + (view.getTag() == null ? "" : " tag " + view.getTag())
                + (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "")
                + " in " + where + (view.getParent() instanceof View ? "/" + view.getParent().getClass().getSimpleName() : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into, where);
            }
        }
    }

    /** Args: JOB [server base URL, written into the host's server settings]. */
    public static void main(String[] args) {
        // Missing arguments become empty strings. An empty job reaches ExampleActivity as a
        // non-null extra and falls to its "unknown job" branch; an empty server leaves the
        // meta-data untouched.
        System.setProperty("job", args.length > 0 ? args[0] : "");
        System.setProperty("server", args.length > 1 ? args[1] : "");
        // The exit code is 0 only if the test passed; each failure's stack trace is printed first.
        Result r = new JUnitCore().run(RunExample.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
