package com.welretia.cn.sub.video.vast.activity;

import android.widget.TextView;

/**
 * 更新跳过按钮文字.
 * 
 */
final class SkipLabelUpdater implements Runnable
{
    /** 进度计时器. */
    private ProgressTimerTask task;
    /** 计时. */
    private int elapsedMillis;

    SkipLabelUpdater(final ProgressTimerTask progressTimerTask, int position)
    {
        this.task = progressTimerTask;
        this.elapsedMillis = position;
    }

    @Override
    public final void run()
    {
        // With skipOffset 0 or less the label is never changed.
        if (task.skipOffset > 0)
        {
            // 跳过按钮文字视图的id
            TextView skipText = (TextView) task.activity.rootLayout
                    .findViewById(10002);
            // Whole seconds left are shown, e.g. skipOffset 5 and 2300 ms elapsed gives 5 - 2 = 3.
            // Once elapsed reaches skipOffset seconds, the countdown ends and skipping is enabled.
            if (elapsedMillis < task.skipOffset * 1000)
            {
                    String currentText = "\u64ad\u653e{rep}\u79d2\u540e\n\u8df3\u8fc7\u89c6\u9891";
                    String newText = currentText.replace("{rep}",
                            (task.skipOffset - (elapsedMillis / 1000)) + "");
                    skipText.setText(newText);
            } else
            {
                skipText.setText("\u8df3\u8fc7\u89c6\u9891");
                task.activity.countingDown = false;
                task.activity.skippable = true;
            }
        }
    }
}
