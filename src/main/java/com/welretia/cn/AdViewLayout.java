/*
 * Hosts a banner ad with an optional close button pinned near the right edge and centred
 * vertically. The constructor records density and device width and holds the manager softly.
 * updateInterface and updateRation supply the adapter, the close callback and the current ration.
 * onInterceptTouchEvent examines each finger lift. A lift inside the close area fires the callback
 * and stops the adapter's banner. Other lifts may report a click. removeAllViews keeps the close
 * button.
 */
package com.welretia.cn;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdCloseListener;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.lang.ref.SoftReference;

public class AdViewLayout extends RelativeLayout {

    private double density;
    private AdCloseListener innerCallback;
    private AdRation2 activeRation;
    private int screenWidth = 480;
    private int imageWidth = 38;

    private int maxWidth = 0;
    private int maxHeight = 0;

    public static final int CLOSEBTNID = 1000001;

    /**
     * Soft references let the adapter and manager be reclaimed under memory pressure, so each
     * get() result is checked for null before use.
     */
    private SoftReference<AdViewAdapter> adapterRef;
    private SoftReference<AdViewManager> managerRef;

    public AdViewLayout(Context context, AdViewManager adViewManager) {
        super(context);
        density = AdUtils.getDensity(context);
        screenWidth = AdViewUtil.getDeviceWidth(context.getApplicationContext());
        AdViewUtil.getDeviceWidth(context.getApplicationContext());
        this.managerRef = new SoftReference<AdViewManager>(adViewManager);
    }

    public void updateInterface(AdViewAdapter adapter,
            AdCloseListener innerCallback) {
        this.adapterRef = new SoftReference<AdViewAdapter>(adapter);
        this.innerCallback = innerCallback;
    }

    public void updateRation(AdRation2 ration) {
        this.activeRation = ration;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the lift is examined. Other lifts return false, so child views still receive the
        // whole gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            int h = this.getHeight();
            // Padding around the close button's touch area
            int pd = (int) (density * 2.0);
            // The hit rectangle comes from screen width and view height, not the button's real
            // bounds. Example: width 1080, density 3 (pd 6), imageWidth 56 and height 168 give
            // left 956, right 1074, top 44 and bottom 124.
            int l = screenWidth - imageWidth * 2 - (pd << 1);
            int r = screenWidth - pd;
            int t = h / 2 - imageWidth / 2 - (pd << 1);
            int b = h / 2 + imageWidth / 2 + (pd << 1);
            boolean isInRect = x >= l && x <= r && y >= t && y <= b;
            if (isInRect) {
                AdViewUtil.logInfo("Click the close btn");
                AdViewManager adViewManager;
                // The manager is read from its soft reference inside the condition, so the
                // callback is skipped once it has been reclaimed.
                if (innerCallback != null && activeRation != null && (adViewManager = managerRef.get()) != null) {
                    innerCallback.onAdClosed(adViewManager, activeRation, activeRation.adKey);
                }
                if (adapterRef != null && adapterRef.get() != null) {
                    adapterRef.get().setBannerStop(true);
                }
                // Returning true takes the event from the children, so the ad view never sees a
                // tap on the close area.
                return true;
            }
            // Ad types excluded from click reporting
            if (activeRation != null
                    && activeRation.type != 38
                    && activeRation.type != 25
                    && activeRation.type != 30
                    && activeRation.type != 29
                    && activeRation.type != 42
                    && activeRation.type != 28
                    && activeRation.type != 26
                    && activeRation.type != 102
                    && activeRation.type != 62
                    && activeRation.type != 59
                    && activeRation.type != 4
                    && activeRation.type != 66
                    && activeRation.type != 72
                    && activeRation.type != 74
                    && activeRation.type != 6
                    && activeRation.type != 998
                    && activeRation.type != 997
                    && activeRation.type != 995
                    && activeRation.type != 996) {
                AdViewUtil.logInfo("Intercepted ACTION_DOWN event 2, activeRation.type="
                        + activeRation.type);
                if (!isInRect) {
                    // The click is reported from the layout itself, whether or not the child ad
                    // view handles the tap.
                    AdConfigLoader.getInstance(getContext()).reportEvent("_banner", "click", activeRation);
                }
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void removeAllViews() {
        int childCnt = this.getChildCount();
        // Iterate backwards so removals do not shift the remaining indices
        for (int i = childCnt - 1; i >= 0; i--) {
            if (this.getChildAt(i) != null
                    && this.getChildAt(i).getId() != CLOSEBTNID) {
                removeViewAt(i);
            }
        }
    }

    /**
     * Adding sizes the button to a third of screenWidth divided by 6.4; for example, 1080 gives 56
     * pixels. That value is stored in imageWidth, so the touch rectangle follows it. Until this
     * runs, imageWidth stays 38. Removing finds the button by its fixed id.
     */
    public void setCloceBtn(boolean hasBtn) {
        if (!hasBtn) {
            View oldView = findViewById(CLOSEBTNID);
            if (oldView != null) {
                this.removeView(oldView);

            }
            return;
        }
        imageWidth = (int) (screenWidth / 6.4 / 3);
        ImageView btn = new ImageView(getContext());
        btn.setId(CLOSEBTNID);
        btn.setClickable(true);
        btn.setBackgroundDrawable(AdUtils.assetDrawable("/assets/close_ad_btn.png"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                imageWidth, imageWidth);
        // This margin places the button's right edge 2 pixels inside the screen width.
        params.leftMargin = screenWidth - imageWidth - 2;
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.addView(btn, params);
    }
}
