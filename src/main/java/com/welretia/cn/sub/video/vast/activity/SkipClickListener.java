package com.welretia.cn.sub.video.vast.activity;

import android.view.View;

import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;

/**
 * 跳过按钮点击事件.
 *
 */
final class SkipClickListener implements View.OnClickListener
{
    /** 主activity. */
    private VASTAdActivity activity;

    /**
     * 构造子.
     * 
     * @param activity
     *            主activity
     */
    SkipClickListener(final VASTAdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v)
    {
        // Clicks before skipping is allowed do nothing; the video is closed before the skip event
        // fires.
        if (activity.skippable)
        {
            activity.playNext(true);

            activity.processEvent(TRACKING_EVENTS_TYPE.skip);
        }
    }
}
