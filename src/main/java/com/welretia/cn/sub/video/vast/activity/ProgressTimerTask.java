package com.welretia.cn.sub.video.vast.activity;

import android.util.Log;

import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;

import java.util.TimerTask;

/**
 * 进度计时器.
 * 
 */
final class ProgressTimerTask extends TimerTask
{
    /** 触发视频追踪的时长设定，0% 25% 50% 75%. */
    private static final int TIME_SET = 25;

    /** 主activity. */
    final VASTAdActivity activity;

    /** 视频时长. */
    private int duration;

    /** 跳过时长. */
    final int skipOffset;

    ProgressTimerTask(final VASTAdActivity vastAdActivity, int duration,
            int skipoffset)
    {
        super();
        this.activity = vastAdActivity;
        this.duration = duration;
        this.skipOffset = skipoffset;
    }

    @Override
    public final void run()
    {
        int position = activity.videoView.getCurrentPosition();
        int curPercent = 0;
        // Any exception here, including division by zero when duration is 0, cancels this task.
        try
        {
            // Position 0 counts as stalled: each run adds 250, and once past 15000 StallRunnable
            // is posted on every further run, e.g. from the 61st run.
            if (position == 0)
            {
                // 防止播放超时时间
                Log.i("1231231", activity.stalledMillis + " ss");
                activity.stalledMillis += 250;
                if (activity.stalledMillis > 15 * 1000)
                {
                    activity.runOnUiThread(new StallRunnable(this));
                }
                return;
            }

            // Any progress resets the stall counter.
            if (activity.stalledMillis != 0)
            {
                activity.stalledMillis = 0;
            }

            // 计算当前播放
            curPercent = position * 100 / activity.videoView.getDuration();
        } catch (Exception ex)
        {
            AdLog.logInfo(
                    "mediaPlayer.getCurrentPosition exception: "
                            + ex.getMessage());
            cancel();
            return;
        }

        // Update the skip label using the on screen text view
        if (activity.countingDown)
        {
            // Views are changed only on the UI thread, so the label update is posted there.
            activity.runOnUiThread(new SkipLabelUpdater(this, position));
        }

        // nextQuartile indexes the next quartile; its event fires once curPercent reaches 25 ×
        // nextQuartile, e.g. 50% for 2. Only one event fires per run even if several
        // thresholds are passed. After thirdQuartile the timer is stopped.
        if (curPercent >= TIME_SET * activity.nextQuartile)
        {
            if (activity.nextQuartile == 0)
            {
                AdLog.logInfo("Video at start: (" + curPercent + "%)");
                activity.processEvent(TRACKING_EVENTS_TYPE.start);
            } else if (activity.nextQuartile == 1)
            {
                AdLog.logInfo("Video at first quartile: (" + curPercent + "%)");
                activity.processEvent(TRACKING_EVENTS_TYPE.firstQuartile);
            } else if (activity.nextQuartile == 2)
            {
                AdLog.logInfo("Video at midpoint: (" + curPercent + "%)");
                activity.processEvent(TRACKING_EVENTS_TYPE.midpoint);
            } else if (activity.nextQuartile == 3)
            {
                AdLog.logInfo("Video at third quartile: (" + curPercent + "%)");
                activity.processEvent(TRACKING_EVENTS_TYPE.thirdQuartile);
                activity.stopQuartileTimer();
            }
            activity.nextQuartile++;
        }
    }
}
