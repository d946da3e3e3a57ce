/*
 * Plays a list of VAST video ads full screen, one after another, and fires their tracking URLs for
 * impressions, progress, pause, resume, completion, errors and clicks. The VASTModel list comes
 * from the intent; currentIndex picks the model whose media, tracking map, companion and icon are
 * live, and playNext advances it on completion. onPrepared restores the saved position, fires
 * impressions once per video and builds the companion and icon web views. Touches resolve a
 * click-through URL, fire click tracking with macro values and open AdviewWebView. After the last
 * video, unless VastManager reports it finished, the player parks near the end behind a close
 * control.
 */
package com.welretia.cn.sub.video.vast.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.welretia.cn.sub.video.AdviewWebView;
import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.ad.AdWebView;
import com.welretia.cn.sub.video.ad.UrlLoader;
import com.welretia.cn.sub.video.vast.VastManager;
import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;
import com.welretia.cn.sub.video.vast.model.VASTCompanionAd;
import com.welretia.cn.sub.video.vast.model.VASTIcon;
import com.welretia.cn.sub.video.vast.model.VASTModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

/**
 * The activity is its own listener for the VideoView's completion, error and prepared callbacks
 * and for touches on the video, companion and icon views, so every callback reads the model at
 * currentIndex.
 */
public class VASTAdActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private ProgressBar loadingBar;

    VideoView videoView;
    /**
     * At most one timer exists, because startQuartileTimer always cancels the previous one before
     * scheduling a new one.
     */
    private Timer quartileTimer;
    /**
     * One entry per model, in the same order as vastModels: the creative's trackings, which
     * processEvent casts to a HashMap keyed by TRACKING_EVENTS_TYPE.
     */
    private ArrayList trackingLists = new ArrayList();
    private ArrayList companionAdLists = new ArrayList();
    private ArrayList videoClicks = new ArrayList();
    /**
     * Stays null when the intent has no "vastModels" extra, in which case onCreate builds no views
     * at all.
     */
    private ArrayList vastModels = null;
    private RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    /**
     * Index shared by vastModels and trackingLists; only playNext moves it forward.
     */
    private int currentIndex = 0;
    int nextQuartile = 0;

    /**
     * Per-video guard so impressions fire once per video even though onPrepared runs again after
     * every resume; playNext clears it for the next video.
     */
    private boolean impressionsSent = false;
    /**
     * Set by onError; while set, playNext does not fire the complete event before switching
     * videos.
     */
    private boolean errorOccurred = false;
    private boolean completeSent = false;
    /**
     * Gates taps on the video in onTouch; showLoading clears it and onPrepared sets it.
     */
    private boolean prepared = false;
    /**
     * Set when the last video is skipped, so the next onPrepared starts and then pauses the
     * player.
     */
    private boolean pendingPause = false;
    /**
     * Milliseconds; saved on pause and on click, restored by seeking in onPrepared, and divided by
     * 1000 in showSkipButton to compare with the skip offset.
     */
    private int videoPosition; //record Current 进度
    boolean skippable = false;
    boolean countingDown = true;

    AdWebView companionWebView;
    RelativeLayout rootLayout;

    /**
     * True once the last video has been parked near its end; after that playNext closes the
     * activity and showSkipButton shows the close label.
     */
    private boolean closing = false;

    int stalledMillis = 0;

    AdWebView iconWebView;
    private int iconWidth, iconHeight;
    private int companionWidth, companionHeight;
    private int screenWidth, screenHeight;
    private float density;

    //点击坐标的JSON，超出屏幕为-1，scaleTo1000时按屏幕换算为千分比
    private String buildCoordinates(int x, int y, boolean scaleTo1000) {
        // Example on a 1080x1920 screen: x=540, y=960 gives "540"/"960" unscaled and "500"/"500"
        // scaled; x=1200 gives "-1". Down and up use the same point, and a zero screen size with
        // scaling throws inside the try, so "" is returned.
        JSONObject json = new JSONObject();
        int[] screenSize = AdLog.getScreenSize(this, true);
        int maxX = screenSize[0];
        int maxY = screenSize[1];
        try {
            json.put("down_x", (new StringBuilder()).append(x > maxX ? -1 : (scaleTo1000 ? x * 1000 / maxX : x)).toString());
            json.put("down_y", (new StringBuilder()).append(y > maxY ? -1 : (scaleTo1000 ? y * 1000 / maxY : y)).toString());
            json.put("up_x", (new StringBuilder()).append(x > maxX ? -1 : (scaleTo1000 ? x * 1000 / maxX : x)).toString());
            json.put("up_y", (new StringBuilder()).append(y > maxY ? -1 : (scaleTo1000 ? y * 1000 / maxY : y)).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return json.toString();
    }

    /**
     * Needs exactly six values in the order click area, relative coordinate, absolute coordinate,
     * latitude, longitude, device id; any other count returns the URL untouched. A value of
     * "-999", or a null in the last three slots, leaves that macro in place.
     */
    private static String replaceMacros(String url, String... values) {
        return values.length != 6 ? url : url.replace("{CLICKAREA}", values[0].equals("-999") ? "{CLICKAREA}" : values[0]).replace("{RELATIVE_COORD}", values[1].equals("-999") ? "{RELATIVE_COORD}" : values[1]).replace("{ABSOLUTE_COORD}", values[2].equals("-999") ? "{ABSOLUTE_COORD}" : values[2]).replace("{LATITUDE}", values[3] == null || values[3].equals("-999") ? "{LATITUDE}" : values[3]).replace("{LONGITUDE}", values[4] == null || values[4].equals("-999") ? "{LONGITUDE}" : values[4]).replace("{UUID}", values[5] == null || values[5].equals("-999") ? "{UUID}" : values[5]);
    }

    //处理事件
    void processEvent(TRACKING_EVENTS_TYPE type) {
        AdLog.logInfo("entered Processing Event: " + type);
        // The list for an event type may be absent from the map; fireUrls then only logs that the
        // list is null.
        fireUrls((List) ((HashMap) trackingLists.get(currentIndex)).get(type));
    }

    /**
     * Called from onTouch with raw screen coordinates; it pauses playback, reports the click, then
     * opens the click-through page in a separate activity.
     */
    void handleClick(String clickThroughUrl, List<String> clickTrackingUrls, int x, int y) {
        AdLog.logInfo("entered infoClicked:");
        // Saving the position lets onPrepared seek back to it when playback resumes after the
        // click-through page closes.
        if (videoView.isPlaying()) {
            videoView.pause();
            videoPosition = videoView.getCurrentPosition();
        }

        AdLog.logInfo("entered processClickThroughEvent:");
        if (VastManager.instance != null) {
            VastManager.instance.pauseAd();
        }

        String[] location = AdLog.getLocation(this);
        // Click area is "0"; RELATIVE_COORD gets the unscaled pixel JSON and ABSOLUTE_COORD the
        // per-thousand JSON; latitude and longitude stay null, and so their macros stay, when no
        // location is returned.
        String[] macroValues = new String[]{"0", this.buildCoordinates(x, y, false), this.buildCoordinates(x, y, true), null, null, AdLog.getImei(this)};
        if (location != null) {
            macroValues[3] = location[0];
            macroValues[4] = location[1];
        }

        this.fireUrlsWithMacros(clickTrackingUrls, macroValues);

        // The click-through URL is passed as the "adview_url" extra; a NullPointerException while
        // starting the activity is printed and the method returns.
        try {
            Intent intent = new Intent();
            intent.putExtra("adview_url", clickThroughUrl);
            intent.setClass(VASTAdActivity.this, AdviewWebView.class);
            VASTAdActivity.this.startActivity(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Passing null makes fireUrlsWithMacros fill default macro values.
     */
    private void fireUrls(List<String> urls) {
        this.fireUrlsWithMacros(urls, null);
    }

    //上报
    private void fireUrlsWithMacros(List<String> urls, String[] macroValues) {
        AdLog.logInfo("entered fireUrls");
        if (urls != null) {
            for (String url : urls) {
                Log.i("fireUrls","url:"+url);
                // The defaults are built on the first URL only, because macroValues is non-null
                // afterwards; each URL in the list then shares the same location and device id.
                // With an empty list no lookup happens.
                if (macroValues == null) {
                    String[] location = AdLog.getLocation(this);
                    macroValues = new String[]{"-999", "-999", "-999", null, null, AdLog.getImei(this)};
                    if (location != null) {
                        macroValues[3] = location[0];
                        macroValues[4] = location[1];
                    }
                }

                UrlLoader.loadUrl(replaceMacros(url, macroValues));
            }

        } else {
            AdLog.logInfo("\turl list is null");
        }
    }

    //切换url下一个
    final void playNext(boolean skipped) {
        // Clearing prepared ignores taps on the video until the next onPrepared.
        this.prepared = false;
        // Example with three models: at index 0 or 1 the next video plays; at index 2 the
        // end-of-list branch runs.
        if (this.currentIndex + 1 < this.vastModels.size()) {
            //完成
            if (!this.errorOccurred && !this.completeSent) {
                this.completeSent = true;
                this.processEvent(TRACKING_EVENTS_TYPE.complete);
            }

            // The pre-increment moves currentIndex before the media URL is read, so every later
            // lookup uses the new model.
            this.videoView.setVideoPath(((VASTModel) this.vastModels.get(++this.currentIndex)).getPickedMediaFileURL());
            this.impressionsSent = false;
            this.completeSent = false;
            // the next video reports its own start and quartiles
            this.nextQuartile = 0;
            this.startQuartileTimer();
            this.videoView.requestFocus();
            this.videoView.start();
        } else {
            //视屏全部播放完成
            AdLog.logInfo("switchPlay all is done");
            // A second call after the activity has parked at the end closes it.
            if (this.closing) {
                this.closeActivity();
            } else {
                // A skip leaves the player paused on its next preparation instead of playing.
                if (skipped) {
                    this.pendingPause = true;
                }

                // On this branch complete fires without checking completeSent; a skip fires
                // nothing.
                if (!skipped) this.processEvent(TRACKING_EVENTS_TYPE.complete);
                // If VastManager reports it is finished the activity closes; otherwise it stays
                // open, parked at the end.
                if (VastManager.instance != null && VastManager.instance.isFinished()) {
                    this.closeActivity();
                    VastManager.instance.resumeAd();
                } else {
                    // Example: a 30000 ms video is parked at 27000 ms; the skip container is
                    // relabelled and shown, and closing is set so the next playNext closes the
                    // activity.
                    this.videoPosition = (int) ((double) this.videoView.getDuration() * 0.9D);
                    this.videoView.seekTo(this.videoPosition);
                    this.videoView.pause();
                    ((TextView) this.rootLayout.findViewById(10002)).setText("关闭页面");
                    this.rootLayout.findViewById(10001).setVisibility(View.VISIBLE);
                    this.closing = true;
                    this.skippable = true;
                    this.prepared = true;
                    if (VastManager.instance != null) {
                        VastManager.instance.resumeAd();
                    }
                }
            }
        }
    }

    //显示图标
    private boolean showIconWebView() {
        // Returns true only when an icon view was added. Any previous icon view is removed and
        // destroyed first, so at most one exists. Exceptions, including an empty icon list, are
        // printed and give false.
        try {
            if (this.iconWebView != null) {
                this.rootLayout.removeView(this.iconWebView);
                this.iconWebView.destroy();
                this.iconWebView = null;
            }
            ArrayList<VASTIcon> vastIcons = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVastIcons();

            if (vastIcons != null) {
                // Only the first icon is used.
                VASTIcon icon = vastIcons.get(0);
                if (icon != null) {
                    iconWebView = new AdWebView(this);
                    iconWebView.setId(10004);
                    iconWebView.getSettings().setJavaScriptEnabled(true);
                    iconWidth = icon.getWidth().intValue();
                    iconHeight = icon.getHeight().intValue();
                    RelativeLayout.LayoutParams layoutParams1;
                    // Scales by the smaller of the screen-to-video ratios, as for a letterboxed
                    // video. Example: screen 1920x1080, video 640x480 gives 3.0 and 2.25, so 2.25
                    // is used and a 100x50 icon becomes 225x112, since the compound assignment
                    // truncates to int.
                    float scaleW = (float) screenWidth / (float) ((VASTModel) this.vastModels.get(this.currentIndex)).getVideoWidth();
                    float scaleH = (float) screenHeight / (float) ((VASTModel) this.vastModels.get(this.currentIndex)).getVideoHeight();
                    if (scaleW <= scaleH) {
                        iconWidth *= scaleW;
                        iconHeight *= scaleW;
                    } else {
                        iconWidth *= scaleH;
                        iconHeight *= scaleH;
                    }
                    layoutParams1 = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
                    String xPostion = icon.getXPosition();
                    String yPostion = icon.getYPosition();
                    // With neither position set the icon is only centred vertically; values other
                    // than left/right or top/bottom add no rule on that axis.
                    if (TextUtils.isEmpty(xPostion) && TextUtils.isEmpty(yPostion)) {
                        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
                    } else {
                        if (!TextUtils.isEmpty(xPostion) && xPostion.equalsIgnoreCase("left")) {
                            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        } else if (!TextUtils.isEmpty(xPostion) && xPostion.equalsIgnoreCase("right")) {
                            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        }
                        if (!TextUtils.isEmpty(yPostion) && yPostion.equalsIgnoreCase("top")) {
                            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        } else if (!TextUtils.isEmpty(yPostion) && yPostion.equalsIgnoreCase("bottom")) {
                            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                    }
                    // The id 10004 set above routes touches on this view to the icon branch of
                    // onTouch.
                    iconWebView.setOnTouchListener(this);
                    iconWebView.setWebViewClient(new IconWebViewClient(this, icon));
                    AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0F, 1.0F);
                    alphaAnimation1.setDuration(500L);
                    iconWebView.setAnimation(alphaAnimation1);
                    alphaAnimation1.start();
                    this.rootLayout.addView(this.iconWebView, layoutParams1);
                    return true;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }

    /**
     * Same lifecycle as showIconWebView: any previous companion view is removed and destroyed, a
     * new one with id 10003 is added, and true is returned only when that succeeds.
     */
    private boolean showCompanionWebView() {
        try {
            if (this.companionWebView != null) {
                this.rootLayout.removeView(this.companionWebView);
                this.companionWebView.destroy();
                this.companionWebView = null;
            }
            VASTCompanionAd companionAd = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCompanionAd();

            if (companionAd != null) {
                this.companionWebView = new AdWebView(this);
                this.companionWebView.setId(10003);
                this.companionWebView.getSettings().setJavaScriptEnabled(true);
                this.companionWidth = companionAd.getWidth().intValue();
                this.companionHeight = companionAd.getHeight().intValue();
                RelativeLayout.LayoutParams layoutParams1;

                // Uses the same smaller-ratio scaling as the icon, so companion and video keep
                // their relative size.
                float scaleW = (float) screenWidth / (float) ((VASTModel) this.vastModels.get(this.currentIndex)).getVideoWidth();
                float scaleH = (float) screenHeight / (float) ((VASTModel) this.vastModels.get(this.currentIndex)).getVideoHeight();
                if (scaleW <= scaleH) {
                    companionWidth *= scaleW;
                    companionHeight *= scaleW;
                } else {
                    companionWidth *= scaleH;
                    companionHeight *= scaleH;
                }
                layoutParams1 = new RelativeLayout.LayoutParams(companionWidth, companionHeight);
                // Centred horizontally only; no vertical rule is added.
                layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                this.companionWebView.setOnTouchListener(this);
                this.companionWebView.setWebViewClient(new CompanionWebViewClient(this, companionAd));
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0F, 1.0F);
                alphaAnimation1.setDuration(500L);
                this.companionWebView.setAnimation(alphaAnimation1);
                alphaAnimation1.start();
                this.rootLayout.addView(this.companionWebView, layoutParams1);
                return true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the skip container (id 10001) with its label (id 10002) from the current position;
     * playNext later finds both by these ids.
     */
    private void showSkipButton() {
        String strSkipContext = "跳过视频";
        // The skip offset is in seconds, since it is compared with videoPosition divided by 1000.
        int skipOffset = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getSkipoffset();
        boolean isShow = true;
        this.skippable = true;
        // Example with offset 5: at 2300 ms playSec is 2, so skipping is disabled and the
        // countdown label is shown; at 5000 ms the skip label is shown. With offset 0 or less the
        // container is added but invisible while skippable stays true.
        if (skipOffset > 0) {
            int playSec = this.videoPosition / 1000;
            if (this.closing) {
                strSkipContext = "关闭页面";
            } else if (playSec >= skipOffset) {
                this.skippable = true;
                strSkipContext = "跳过视频";
            } else {
                this.skippable = false;
                strSkipContext = "播放{rep}秒后\n跳过视频".replace("{rep}", skipOffset + "");
                isShow = false;
            }
        } else {
            isShow = false;
        }

        // The old container is removed first so repeated calls from onCreate and onRestart never
        // stack two controls.
        if (this.rootLayout != null) {
            this.rootLayout.removeView(this.rootLayout.findViewById(10001));
            RelativeLayout mSkipContainer = new RelativeLayout(this);
            TextView mSkipText = new TextView(this);
            mSkipContainer.setId(10001);
            mSkipText.setId(10002);
            mSkipContainer.setBackgroundColor(Color.parseColor("#88404040"));
            RelativeLayout.LayoutParams svParams1 = new RelativeLayout.LayoutParams((int) (100.0F * this.density), (int) (50.0F * this.density));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            svParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            svParams1.addRule(RelativeLayout.CENTER_VERTICAL);
            mSkipContainer.addView(mSkipText, params);
            mSkipText.setTextColor(Color.WHITE);
            mSkipText.setTextScaleX(1.1F);
            mSkipText.setText(strSkipContext);
            mSkipContainer.setOnClickListener(new SkipClickListener(this));
            // Hidden only when skipping is allowed with no offset; the countdown and the close
            // label stay visible.
            if (this.skippable && !isShow) {
                mSkipContainer.setVisibility(View.INVISIBLE);
            } else {
                mSkipContainer.setVisibility(View.VISIBLE);
            }

            this.rootLayout.addView(mSkipContainer, svParams1);
        }

    }

    /**
     * Must run after vastModels is loaded, since it reads the current creative's skip offset.
     */
    private void startQuartileTimer() {
        AdLog.logInfo("entered startQuartileTimer");
        // Cancelling first keeps a single task running across onCreate, onRestart and playNext.
        this.stopQuartileTimer();
        // After complete has fired for this video no new timer is started.
        if (this.completeSent) {
            AdLog.logInfo("ending quartileTimer becuase the video has been replayed");
        } else {
            int skipOffset = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getSkipoffset();
            int duration = this.videoView.getDuration();
            this.quartileTimer = new Timer();
            // The task receives the duration read at this moment and runs every 250 ms, starting
            // immediately.
            this.quartileTimer.scheduleAtFixedRate(new ProgressTimerTask(this, duration, skipOffset), 0L, 250L);

        }
    }

    /**
     * Called from onPause and onDestroy so the task does not run while the activity is stopped or
     * gone.
     */
    final void stopQuartileTimer() {
        if (this.quartileTimer != null) {
            this.quartileTimer.cancel();
            this.quartileTimer = null;
        }

    }

    /**
     * VastManager is told the ad closed before the activity finishes.
     */
    final void closeActivity() {
        if (VastManager.instance != null) {
            VastManager.instance.closeAd();
        }
        this.finish();
    }

    /**
     * Shows the spinner and blocks taps until onPrepared runs.
     */
    private void showLoading() {
        this.prepared = false;
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        AdLog.logInfo("onCompletion");
        // Natural completion counts as not skipped, so complete fires for the last video.
        this.playNext(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int forcedOrientation;
        if (VastManager.instance != null) {
            forcedOrientation = VastManager.instance.getOrientation();
        } else {
            forcedOrientation = -1;
        }

        // -1 means no forced orientation, so the current configuration is used. Orientation 0 maps
        // to landscape, 1 to portrait, 7 to sensor portrait, and any other value keeps sensor
        // landscape.
        int orientation = -1 == forcedOrientation ? this.getResources().getConfiguration().orientation : forcedOrientation;
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;//方向 SENSOR_LANDSCAPE
        switch (orientation) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 7:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        //视屏样式为横竖或默认横 当前为-1 根据手机方向set
        this.setRequestedOrientation(requestedOrientation);
        // Without a non-empty list nothing below runs, so no content view is set.
        vastModels = (ArrayList) this.getIntent().getSerializableExtra("vastModels");
        // The lists filled here are parallel to vastModels and indexed by currentIndex.
        if (vastModels != null && !vastModels.isEmpty()) {
            for (int i = 0; i < vastModels.size(); ++i) {

                trackingLists.add(((VASTModel) vastModels.get(i)).getAppropriateCreative().getTrackings());

                companionAdLists.add(((VASTModel) vastModels.get(i)).getAppropriateCreative().getVastCompanionAds());

                videoClicks.add(((VASTModel) vastModels.get(i)).getAppropriateCreative().getVideoClicks());

            }
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            density = displayMetrics.density;
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            // Window features must be requested before setContentView, so this precedes building
            // the layout.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.fullScreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.rootLayout = new RelativeLayout(this);
            this.rootLayout.setLayoutParams(this.fullScreenParams);
            this.rootLayout.setPadding(0, 0, 0, 0);
            this.rootLayout.setBackgroundColor(Color.BLACK);
            this.setContentView(this.rootLayout, this.fullScreenParams);

            //setFirstVideoView
            this.videoView = new VideoView(this);
            this.rootLayout.addView(this.videoView, this.fullScreenParams);

            //init loadingBar
            RelativeLayout.LayoutParams svParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            svParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.loadingBar = new ProgressBar(this);
            this.loadingBar.setLayoutParams(svParams1);
            this.rootLayout.addView(this.loadingBar);
            this.loadingBar.setVisibility(View.GONE);
            // The bar is added as GONE and then shown, which also clears prepared until the first
            // video is ready.
            this.showLoading();

            AdLog.logInfo("setFirstVideoView");
            // The media URL comes from the model at index 0; listeners are attached before
            // preparation finishes.
            this.videoView.setVideoPath(((VASTModel) this.vastModels.get(this.currentIndex)).getPickedMediaFileURL());
            this.videoView.requestFocus();
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnTouchListener(this);
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnPreparedListener(this);

            //显示关闭按钮
            this.showSkipButton();
            //开始进度检查，是否刷新按钮
            this.startQuartileTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.stopQuartileTimer();
        AdLog.logInfo("entered cleanUpMediaPlayer ");
        if (this.videoView != null) {
            if (this.videoView.isPlaying()) {
                this.videoView.stopPlayback();
            }

            // Detaching listeners keeps late player callbacks from reaching a destroyed activity.
            this.videoView.setOnCompletionListener(null);
            this.videoView.setOnErrorListener(null);
            this.videoView.setOnPreparedListener(null);
        }
        if (this.companionWebView != null) {
            this.rootLayout.removeView(this.companionWebView);
            this.companionWebView.destroy();
        }
        if (this.iconWebView != null) {
            this.rootLayout.removeView(this.iconWebView);
            this.iconWebView.destroy();
        }

    }

    @Override
    public boolean onError(MediaPlayer player, int code, int extra) {
        AdLog.logInfo("entered onError -- (MediaPlayer callback)");
        this.errorOccurred = true;
        AdLog.logInfo("Shutting down Activity due to Media Player errors: WHAT:" + code + ": EXTRA:" + extra + ":");
        AdLog.logInfo("entered processErrorEvent");
        // Error URLs fire, the error code goes to VastManager and the activity closes on any
        // player error.
        this.fireUrls(((VASTModel) this.vastModels.get(this.currentIndex)).getErrorUrl());
        if (VastManager.instance != null) {
            VastManager.instance.reportError(code);
        }
        this.closeActivity();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * The back key is consumed, so only the skip or close control ends the ad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        AdLog.logInfo("entered on onPause --(life cycle event)");
        super.onPause();
        try {
            if (this.videoView != null) {
                this.videoPosition = this.videoView.getCurrentPosition();
                AdLog.logInfo("mCurrentVideoPosition=" + this.videoPosition);
            }

            // With an empty tracking list, get(currentIndex) throws and the catch prints it.
            this.processEvent(TRACKING_EVENTS_TYPE.pause);
            this.stopQuartileTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every preparation: first load, each new video and each resume after onRestart, so
     * the web views are rebuilt each time.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        AdLog.logInfo("onPrepared");
        prepared = true;
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }

        // Restores the position saved by onPause or a click; when closing, the player stays paused
        // at the end.
        if (this.videoPosition > 0) {
            AdLog.logInfo("seeking to location:" + this.videoPosition);
            this.videoView.seekTo(this.videoPosition);
            if (this.closing) {
                this.videoView.pause();
            }
        }

        // Fires impressions once per video.
        if (!impressionsSent) {
            AdLog.logInfo("entered processImpressions");
            this.impressionsSent = true;
            this.fireUrls(((VASTModel) this.vastModels.get(this.currentIndex)).getImpressions());
        }

        // On a pending pause the player is started then paused immediately, so it stays paused.
        if (!this.pendingPause) {
            this.videoView.start();
        } else {
            this.videoView.start();
            this.videoView.pause();
        }

        // The companion content is HTML, else an iframe value, else a static image.
        if (this.showCompanionWebView()) {
            VASTCompanionAd companionAd = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCompanionAd();
            if (companionAd != null) {
                try {
                    String content = companionAd.getHtmlValue();
                    // An empty HTML value falls back to the iframe value.
                    if (TextUtils.isEmpty(content)) {
                        content = companionAd.getiFrameValue();
                    }

                    boolean htmlOrIFrame;
                    if (!TextUtils.isEmpty(content)) {
                        htmlOrIFrame = true;
                    } else {
                        htmlOrIFrame = false;
                        content = companionAd.getStaticValue();
                    }
                    if (htmlOrIFrame) {
                        // http(s) content loads as a page; other HTML is loaded as inline data.
                        if (content.startsWith("http://") || content.startsWith("https://")) {
                            this.companionWebView.loadUrl(content);
                        } else {
                            this.companionWebView.loadData(content, "text/html; charset=UTF-8", null);
                        }
                    } else {
                        // A static value is treated as an image source, stretched to fill the
                        // view.
                        String html = "<meta charset='utf-8'><style type='text/css'>* { padding: 0px; margin: 0px;}a:link { text-decoration: none;}</style><div  style='width: 100%; height: 100%;'><img src=\""+content+"\" width=\"100%\" height=\"100%\" ></div>";
                        this.companionWebView.loadData(html, "text/html; charset=UTF-8", null);
                    }
                    // Tracking events under the companion clicks fire each time the companion is
                    // shown.
                    if (companionAd.getCompanionClicks() != null) {
                        this.fireUrls(companionAd.getCompanionClicks().getTrackingEvent());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Same content selection as the companion, for the first icon only.
        if (this.showIconWebView()) {
            ArrayList<VASTIcon> vastIcons = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVastIcons();
            if (vastIcons != null) {
                try {
                    VASTIcon icon = vastIcons.get(0);
                    // A null first icon ends onPrepared here.
                    if (icon == null) {
                        return;
                    }

                    String content = icon.getHtmlValue();
                    boolean htmlOrIFrame = false;

                    if (TextUtils.isEmpty(content)) {
                        content = icon.getiFrameValue();
                    }
                    if (TextUtils.isEmpty(content)) {
                        content = icon.getStaticValue();
                        htmlOrIFrame = false;
                    } else {
                        htmlOrIFrame = true;
                    }

                    if (htmlOrIFrame) {
                        if (content.startsWith("http://") || content.startsWith("https://")) {
                            this.iconWebView.loadUrl(content);
                        } else {
                            this.iconWebView.loadData(content, "text/html; charset=UTF-8", null);
                        }
                    } else {
                        String html = "<meta charset='utf-8'><style type='text/css'>* { padding: 0px; margin: 0px;}a:link { text-decoration: none;}</style><div  style='width: 100%; height: 100%;'><img src=\"" + content + "\" width=\"100%\" height=\"100%\" ></div>";
                        this.iconWebView.loadData(html, "text/html; charset=UTF-8", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    protected void onRestart() {
        AdLog.logInfo("entered on onRestart --(life cycle event)");
        super.onRestart();
        this.showLoading();
        // Only logs; the seek itself happens in onPrepared.
        if (this.videoPosition > 0) {
            AdLog.logInfo("seeking to location:" + this.videoPosition);
        }

        // A missing view is rebuilt with the same listeners; otherwise resume re-prepares the
        // existing one, which triggers onPrepared.
        if (this.videoView == null) {
            this.videoView = new VideoView(this);
            this.videoView.setVideoPath(((VASTModel) this.vastModels.get(this.currentIndex)).getPickedMediaFileURL());
            this.videoView.requestFocus();
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnTouchListener(this);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnCompletionListener(this);
            this.rootLayout.addView(this.videoView, this.fullScreenParams);
        } else {
            this.videoView.resume();
        }

        // Redrawing the skip button with the saved position keeps the countdown in step with
        // elapsed time.
        this.showSkipButton();
        this.startQuartileTimer();
        this.processEvent(TRACKING_EVENTS_TYPE.resume);
    }

    /**
     * Handles only ACTION_DOWN and always returns false so the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        String clickThrough;
        List clickTracking;
        if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
        // The view id chooses the click source: 10003 companion, 10004 icon, any other the video.
        switch (v.getId()) {
            case 10003:
                clickThrough = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCompanionAd().getCompanionClicks().getClickThrough();
                AdLog.logInfo("clickThrough url: " + clickThrough);
                clickTracking = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCompanionAd().getCompanionClicks().getClickTracking();
                break;
            case 10004:
                clickThrough = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVastIcons().get(0).getIconClicks().getClickThrough();
                AdLog.logInfo("clickThrough url: " + clickThrough);
                clickTracking = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVastIcons().get(0).getIconClicks().getClickTracking();
                break;
            // Video taps count only once prepared and when the creative has a non-null
            // click-through URL.
            default:
                if (!this.prepared) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (this.vastModels.get(this.currentIndex) == null) {
                        return false;
                    }

                    if (((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative() == null) {
                        return false;
                    }

                    if (((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVideoClicks() == null) {
                        return false;
                    }

                    clickThrough = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVideoClicks().getClickThrough();
                    AdLog.logInfo("clickThrough url: " + clickThrough);
                    if (clickThrough == null) {
                        return false;
                    }

                    clickTracking = ((VASTModel) this.vastModels.get(this.currentIndex)).getAppropriateCreative().getVideoClicks().getClickTracking();
                    break;
                }
                return false;
        }
        // Raw coordinates are screen positions, matching the screen bounds used by
        // buildCoordinates.
        this.handleClick(clickThrough, clickTracking, (int) event.getRawX(), (int) event.getRawY());
        return false;
    }

}
