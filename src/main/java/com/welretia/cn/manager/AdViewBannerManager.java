/*
 * Runs the banner rotation loop for each place id through a single shared instance. requestAd
 * stores the listener and runs a ConfigInitTask on the scheduler, and handle then checks the
 * active ration, screen, network and layout before it starts an adapter or schedules another pass.
 * The rotation methods pick a ration, make it active and post a HandleTask to the handler. Delayed
 * rotations run on the scheduler, and their futures are kept per place id so that a new pass can
 * cancel a pending one.
 */
package com.welretia.cn.manager;

import android.content.Context;
import android.view.View;

import com.welretia.cn.AdViewLayout;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdViewBannerListener;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdViewBannerManager extends AdViewManager {
    private static AdViewBannerManager bannerInstance;
    /**
     * Pending delayed-rotation futures keyed by suffixed place id. The map is static and replaced
     * with an empty one in the constructor. Only rotateThreadedDelayed writes to it, so
     * rotateThreadedPri tasks are not tracked here.
     */
    private static HashMap rotateFutures;

    private AdViewBannerManager(Context context) {
        super(context);
        AdViewBannerManager.rotateFutures = new HashMap();
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context.
     */
    public static AdViewBannerManager getInstance(Context context) {
        if (bannerInstance == null)
            bannerInstance = new AdViewBannerManager(context);

        return bannerInstance;
    }

    /**
     * Accepts an id with or without the suffix: "home" and "home_banner" both look up
     * "home_banner".
     */
    public AdViewLayout getAdViewLayout(Context context, String placeId) {
        if (!placeId.endsWith("_banner")) placeId += "_banner";
        return super.getView(context, this, placeId);
    }

    @Override
    protected void handle(Context context, String placeId) {

        try {
            AdRation2 nextRation = getAcitveRation(placeId);

            // With no active ration, the rollover state is reset and the next try comes after one
            // refresh interval.
            if (nextRation == null) {
                AdViewUtil.logInfo("nextRation is null!");
                resetRollover(getAdRation(placeId));
                rotateThreadedDelayed(context, placeId);
                return;
            }

            // Skips this pass but keeps the loop alive on the normal refresh delay.
            if (AdViewUtil.isScreenLocked(context)) { // 屏幕锁定状态
                AdViewUtil.logInfo("screen is locked");
                rotateThreadedDelayed(context, placeId);
                return;
            }

            // Unlike the cases above, this retries with a rollover ration after a fixed 5 seconds
            // rather than the refresh interval.
            if (!AdUtils.isConnectInternet(context)) {// 没有网络
                AdViewUtil.logInfo("network is unavailable");
                rotateThreadedPri(context, placeId, 5);
                return;
            }

            if (getAcitveRation(placeId) != null) {
                AdViewUtil.logInfo("Showing ad:\nname: " + nextRation.name);
            }

            // Cancels a pending delayed rotation for this place so it cannot start a second pass
            // on top of this one; true also interrupts it if it is already running.
            if (rotateFutures.get(placeId) != null
                    && !((ScheduledFuture) rotateFutures.get(placeId)).isDone()) {
                AdViewUtil.logInfo("rotateTask will be canceled, now");
                ((ScheduledFuture) rotateFutures.get(placeId)).cancel(true);
            }

            View view = getView(this, placeId);

            // Without a layout nothing is rescheduled, so rotation for this place stops. The
            // listener gets the id with the suffix stripped, e.g. "home_banner" becomes "home".
            if (view == null) {
                AdViewUtil.logInfo("Banner run error, need re-init");

                AdViewBannerListener interfaceCallback = (AdViewBannerListener) getAdInteface(placeId,
                        "_banner");
                if (interfaceCallback != null)
                    interfaceCallback.onAdFailed(placeId.replace("_banner", ""));

                return;
            }

            AdViewAdapter oldAdapter = this.getAdAdapter(placeId);

            // A stopped adapter on a hidden view ends the loop here with no reschedule; a stopped
            // adapter on a visible view still goes on to load a new ad.
            if (oldAdapter != null && oldAdapter.isBannerStoped() && !view.isShown()) {
                AdViewUtil.logInfo("banner stop request, will be removed");
                return;
            }

            // Hidden but not stopped: check again after one refresh interval.
            if (!view.isShown()) {
                AdViewUtil.logInfo("Banner isn't shown");
                rotateThreadedDelayed(context, placeId);
                return;
            }

            // One dispatcher is shared by the layout and the new adapter and records the request,
            // and the adapter is stored before that. If handleAd returns null, nothing is
            // rescheduled from here.
            AdEventDispatcher dispatcher = new AdEventDispatcher();

            AdViewAdapter adapter = AdViewAdapter.handleAd(context, this, nextRation);
            if (null != adapter) {
                AdViewLayout adViewLayout = (AdViewLayout) view;
                adViewLayout.updateInterface(adapter, dispatcher);

                adapter.setAdapterCallback(dispatcher);
                storeAdapter(placeId, adapter);

                dispatcher.recordRequest(this, nextRation);
            }

        } catch (Throwable t) {
            // Any throwable, including one from a listener, falls back to a rollover ration.
            AdViewUtil.logWarn("Caught an exception in adapter:", t);
            rotatePriAd(context, placeId);
        }

    }

    public void init(InitConfiguration configuration, String[] placeIds) {
        super.init(configuration, placeIds, "_banner");
    }

    public void requestAd(Context context, String placeId) {
        requestAd(context, placeId, null);
    }

    public void requestAd(Context context, String placeId, AdViewBannerListener callback) {
        // Stores the listener before the config task is queued, so handle can find it.
        setAdListener(placeId, "_banner", callback);
        getScheduler().execute(new ConfigInitTask(context, this, placeId, "_banner"));
    }

    /**
     * Picks through getRation, whereas rotatePriAd picks from the rollovers; both run handle later
     * through the handler rather than directly.
     */
    @Override
    protected void rotateAd(Context context, String placeId) {
        AdViewUtil.logInfo("Rotating Ad");
        AdRation2 ration = this.getRation(getAdRation(placeId));
        getAdRation(placeId).setActiveRation(ration);
        handler.post(new HandleTask(context, this, placeId));
    }

    @Override
    protected void rotatePriAd(Context context, String placeId) {
        AdViewUtil.logInfo("Rotating Pri Ad");
        AdRation2 ration = getRollover(getAdRation(placeId).getRollovers());
        getAdRation(placeId).setActiveRation(ration);
        handler.post(new HandleTask(context, this, placeId));
    }

    @Override
    protected void rotateThreadedDelayed(Context context, String placeId) {
        // The delay is the place's refreshInterval in seconds: a value of 30 runs the RotateTask
        // 30 seconds later. The new future replaces any earlier one stored for the place.
        int delay = getAdRation(placeId).getExtra().refreshInterval;
        AdViewUtil.logInfo("Will call rotateAd() in " + delay + " seconds");
        ScheduledFuture future = getScheduler().schedule(new RotateTask(context, this, placeId), delay,
                TimeUnit.SECONDS);
        rotateFutures.put(placeId, future);
    }

    /**
     * Not stored in rotateFutures, so handle's cancel step never reaches this task.
     */
    @Override
    protected void rotateThreadedPri(Context context, String placeId, int delay) {
        getScheduler().schedule(new RotatePriTask(context, this, placeId), delay, TimeUnit.SECONDS);
    }
}
