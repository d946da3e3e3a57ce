/*
 * Requests native ads per place id in the same way as the interstitial manager. requestAd stores
 * the listener and queues a ConfigInitTask that also carries a style value. handle then reports
 * failure to the listener or creates, wires and stores an adapter, and an exception falls back to
 * a rollover ration. Both rotation methods choose from the rollovers and post a HandleTask, while
 * timed refresh does nothing.
 */
package com.welretia.cn.manager;

import android.content.Context;

import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdViewNativeListener;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewNativeManager extends AdViewManager {
    private static AdViewNativeManager nativeInstance;

    private AdViewNativeManager(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context.
     */
    public static AdViewNativeManager getInstance(Context context) {
        if (nativeInstance == null) nativeInstance = new AdViewNativeManager(context);

        return nativeInstance;
    }

    @Override
    protected void handle(Context context, String placeId) {
        try {
            AdRation2 nextRation = getAcitveRation(placeId);
            AdViewNativeListener interfaceCallback = (AdViewNativeListener) getAdInteface(placeId, "_native");

            // A missing ration or network ends the request with no retry; the listener sees the id
            // without "_native".
            if (null == nextRation) {
                AdViewUtil.logDebug("nextRation is null!");
                if (null != interfaceCallback) {
                    interfaceCallback.onAdFailed(placeId.replace("_native", ""));
                }
                return;
            }

            if (!AdUtils.isConnectInternet(context)) {
                AdViewUtil.logInfo("network is unavailable");
                if (null != interfaceCallback) {
                    interfaceCallback.onAdFailed(placeId.replace("_native", ""));
                }
                return;
            }

            AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", nextRation.name));

            // The adapter is stored under the suffixed id before the dispatcher records the
            // request; a null adapter leaves nothing stored.
            AdViewAdapter adapter = AdViewAdapter.handleAd(context, this, nextRation);

            if (null != adapter) {
                AdEventDispatcher dispatcher = new AdEventDispatcher();
                adapter.setAdapterCallback(dispatcher);
                storeAdapter(placeId, adapter);

                dispatcher.recordRequest(this, nextRation);
            }

        } catch (Throwable e) {
            // Any throwable, including one from the listener, switches to a rollover ration and
            // runs handle again.
            AdViewUtil.logWarn("Caught an exception in adapter:", e);
            rotatePriAd(context, placeId);
        }
    }

    public void init(InitConfiguration configuration, String[] placeIds) {
        super.init(configuration, placeIds, "_native");
    }

    /**
     * Uses style 1 when the caller gives none.
     */
    public void requestAd(Context context, String placeId, AdViewNativeListener callback) {
        requestAd(context, placeId, 1, callback);
    }

    /**
     * Stores the listener before queuing the task, so handle can report to it; the style goes only
     * into the ConfigInitTask.
     */
    public void requestAd(Context context, String placeId, int adViewStyle, AdViewNativeListener callback) {
        setAdListener(placeId, "_native", callback);
        getScheduler().execute(new ConfigInitTask(context, this, placeId, "_native", adViewStyle));
    }

    @Override
    protected void rotateAd(Context context, String placeId) {
        AdViewUtil.logInfo("Rotating Ad");
        AdRation2 ration = this.getRollover(getAdRation(placeId).getRollovers());
        getAdRation(placeId).setActiveRation(ration);
        handler.post(new HandleTask(context, this, placeId));
    }

    @Override
    protected void rotatePriAd(Context context, String placeId) {
        AdViewUtil.logInfo("Rotating Pri Ad");
        AdRation2 ration = this.getRollover(getAdRation(placeId).getRollovers());
        getAdRation(placeId).setActiveRation(ration);
        handler.post(new HandleTask(context, this, placeId));
    }

    /**
     * Left empty, so native ads are never reloaded on a timer.
     */
    @Override
    protected void rotateThreadedDelayed(Context context, String placeId) {

    }

    /**
     * Runs a rollover pass after delay seconds on the scheduler; the future is not kept.
     */
    @Override
    protected void rotateThreadedPri(Context context, String placeId, int delay) {
        getScheduler().schedule(new RotatePriTask(context, this, placeId), delay, TimeUnit.SECONDS);
    }

}
