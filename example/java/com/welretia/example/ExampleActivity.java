/*
 * Drives the ad SDK through one scripted job chosen by the intent's "job" string extra. onCreate
 * initialises ADManager, makes that job's first SDK calls at once, and queues the player's later
 * actions on a main-looper Handler through later(). Every delayed step is posted from onCreate
 * with its delay counted from then, so the steps of one job fire in the order of their seconds.
 * Results go to standard output through print, prefixed "[example]". Without a job the activity
 * only reports that it opened and makes no SDK call.
 */
package com.welretia.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretia.ad.ADManager;
import com.welretia.ad.ADMultiInitException;
import com.welretia.ad.SuperADPayListener;
import com.welretia.cn.AdViewLayout;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.interfaces.AdViewNativeListener;
import com.welretia.cn.manager.AdViewNativeManager;
import com.welretia.cn.manager.AdViewVideoManager;
import com.welretia.cn.natives.NativeAdInfo;

import java.util.List;

/**
 * The host app's activity: calls the SDK as a Unity game does (ADManager first init, then the
 * job's calls); the "job" extra names the job. Without a job it is the main activity the splash
 * opens. The player's later actions (tapping close, asking for the video) come a few seconds on.
 */
public class ExampleActivity extends Activity {
    /**
     * KEY is the one place key every job uses; KEYS wraps it as the key set the SDK calls take, so
     * each call asks for the config of this single key.
     */
    static final String KEY = "demo";
    static final String[] KEYS = {KEY};
    /**
     * Bound to the main looper so delayed steps run on the UI thread, where views may be touched;
     * they fire only as that looper advances.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout container = new FrameLayout(this);
        setContentView(container);
        String job = getIntent().getStringExtra("job");
        // A missing extra, as when another activity starts this one with a plain intent, means no
        // job: return before init so the SDK is never called.
        if (job == null) {
            print("main activity opened");
            return;
        }
        final ADManager ad = ADManager.getInstance();
        // init must come before every display or request call; it runs here once per onCreate,
        // whatever the job.
        ad.init(this);
        switch (job) {
            case "banner":
                ad.bannerDisplay(this, KEYS, KEY, "1");
                break;
            // Timeline of "close": banner with location "0" at 0 s, a tap on its close button at 8
            // s, a banner with "1" at 10 s, then ondestroyDisplay at 16 s, so the teardown always
            // comes last.
            case "close":
                ad.bannerDisplay(this, KEYS, KEY, "0");
                // Each later call posts at once, so 8, 10 and 16 are seconds after onCreate, not
                // after the previous step.
                later(8, new Runnable() {
                    public void run() {
                        tapCloseButton();
                    }
                });
                later(10, new Runnable() {
                    public void run() {
                        ad.bannerDisplay(ExampleActivity.this, KEYS, KEY, "1");
                    }
                });
                later(16, new Runnable() {
                    public void run() {
                        print("ondestroyDisplay");
                        ad.ondestroyDisplay(ExampleActivity.this);
                    }
                });
                break;
            case "instl":
                ad.instlDisplay(this, KEYS, KEY);
                break;
            case "spread":
                // the splash activity: the ad fills a RelativeLayout (the splash view sets
                // RelativeLayout parameters on what it adds); it then opens the MainActivity activity
                RelativeLayout splash = new RelativeLayout(this);
                // Match-parent on both axes so the splash layout covers the whole container.
                container.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ad.spreadScreenDisplay(this, KEYS, KEY, splash);
                break;
            case "native":
                AdViewNativeManager natives = AdViewNativeManager.getInstance(this);
                // Native ads use their own manager, which is initialised with the same key set
                // before requestAd.
                natives.init(new InitConfiguration.Builder(this).setUpdateMode(InitConfiguration.UpdateMode.EVERYTIME).build(), KEYS);
                natives.requestAd(this, KEY, 2, new AdViewNativeListener() {
                    public void onAdRecieved(String key, List ads) {
                        print("native onAdRecieved " + key + ", " + ads.size() + " ads");
                        // The list is raw, so each element is cast to NativeAdInfo; an element of
                        // any other type throws ClassCastException here.
                        for (Object ad : ads) {
                            NativeAdInfo info = (NativeAdInfo) ad;
                            print("  " + info.getTitle() + " / " + info.getDescription() + " image " + info.getImageUrl()
                                    + " " + info.getImageWidth() + "x" + info.getImageHeight() + " icon " + info.getIconUrl());
                        }
                        // Only the first ad is put on screen, so this path needs at least one ad
                        // in the list.
                        showNative(container, (NativeAdInfo) ads.get(0));
                    }

                    public void onAdFailed(String key) {
                        print("native onAdFailed " + key);
                    }

                    public void onAdStatusChanged(String key, int status) {
                        print("native onAdStatusChanged " + key + " " + status);
                    }
                });
                break;
            case "video":
                // Request at 0 s, play at 6 s, so the request has six seconds to load before
                // playVideo is called.
                ad.videoRequest(this, KEYS, KEY);
                later(6, new Runnable() {
                    public void run() {
                        AdViewVideoManager.getInstance(ExampleActivity.this).playVideo(ExampleActivity.this, KEY);
                    }
                });
                break;
            case "oneway":
                // initVedio throws ADMultiInitException when the video SDK is already initialised;
                // catching it still lets showVideoLater run, so videoDisplay comes at 4 s either
                // way.
                try {
                    ad.initVedio(this, new SuperADPayListener() {
                        public void ADpayResult(boolean result, String failReason) {
                            print("ADpayResult " + result + " " + failReason);
                        }
                    });
                } catch (ADMultiInitException e) {
                    print("initVedio refused: " + e.getMessage());
                }
                showVideoLater(ad);
                break;
            case "unity":
                // Same display timing as "oneway", but initialised with the object name
                // "AdReceiver" instead of a SuperADPayListener, and there is no exception to
                // catch.
                ad.initVedioForUnity(this, "AdReceiver");
                showVideoLater(ad);
                break;
            default:
                print("unknown job " + job + "; jobs: banner close instl spread native video oneway unity");
        }
    }

    /** The app shows one native ad in a view of its own (reported), and the player taps it 2 s on. */
    private void showNative(FrameLayout container, final NativeAdInfo info) {
        final TextView view = new TextView(this);
        view.setText(info.getTitle());
        container.addView(view);
        print("native onDisplay " + info.getTitle());
        // onDisplay gets the same view that onClick gets two seconds later, so both reports refer
        // to one view and the display is always reported first.
        info.onDisplay(view);
        later(2, new Runnable() {
            public void run() {
                print("native onClick " + info.getTitle());
                info.onClick(view);
            }
        });
    }

    private void showVideoLater(final ADManager ad) {
        // videoDisplay comes four seconds after the init call, on the main thread.
        later(4, new Runnable() {
            public void run() {
                ad.videoDisplay(ExampleActivity.this, KEYS, KEY);
            }
        });
    }

    private void later(int seconds, final Runnable step) {
        // The long literal makes the product a long: 16 s becomes 16000 ms.
        handler.postDelayed(step, seconds * 1000L);
    }

    /** The player taps the banner's close button. */
    private void tapCloseButton() {
        // Searches the whole window by AdViewLayout.CLOSEBTNID; null when no banner with a close
        // button is attached yet.
        View button = getWindow().getDecorView().findViewById(AdViewLayout.CLOSEBTNID);
        if (button == null) {
            print("no close button to tap");
            return;
        }
        // The touch goes to the button's parent, in the parent's coordinates, so the layout's own
        // touch handling decides what is hit: x is the button's horizontal centre (left 300, width
        // 40 gives 320), y the layout's vertical middle.
        View layout = (View) button.getParent();
        float x = button.getLeft() + button.getWidth() / 2f;
        float y = layout.getHeight() / 2f;
        print("tap on the banner's close button");
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share the down time; UP is 50 ms later, which makes one short tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void print(String s) {
        System.out.println("[example] " + s);
    }
}
