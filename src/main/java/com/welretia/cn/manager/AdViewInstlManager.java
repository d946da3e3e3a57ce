/*
 * Loads one interstitial ad per request and place id, using the base manager's scheduler and
 * handler. requestAd stores the listener and runs a ConfigInitTask, and handle then either reports
 * failure to the listener or creates, wires and stores an adapter. Public methods take the place
 * id without its suffix and append "_instl" to find the stored adapter, which then shows the ad,
 * reports events, returns its view or is cleaned. No timed refresh exists, because
 * rotateThreadedDelayed does nothing.
 */
package com.welretia.cn.manager;

import android.content.Context;
import android.view.View;

import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdViewInstlListener;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewInstlManager extends AdViewManager {
    private static AdViewInstlManager instlInstance;

    private AdViewInstlManager(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context.
     */
    public static AdViewInstlManager getInstance(Context context) {
        if (instlInstance == null)
            instlInstance = new AdViewInstlManager(context);

        return instlInstance;
    }

    /**
     * Does nothing if no adapter has been stored for the place, as before the first load.
     */
    public void destoryInstlView(String placeId) {
        AdViewAdapter oldAdapter = this.getAdAdapter(placeId + "_instl");

        if (oldAdapter != null)
            oldAdapter.clean();
    }

    /**
     * Null when no adapter is stored; otherwise whatever content view that adapter returns.
     */
    public View getInstlView(String placeId) {
        AdViewAdapter oldAdapter = this.getAdAdapter(placeId + "_instl");

        if (oldAdapter != null)
            return oldAdapter.getContentView();

        return null;
    }

    @Override
    protected void handle(Context context, String placeId) {
        try {
            AdRation2 nextRation = getAcitveRation(placeId);
            AdViewInstlListener interfaceCallback = (AdViewInstlListener) getAdInteface(placeId,
                    "_instl");

            // Missing ration and missing network both end the request with no retry. The listener
            // gets the bare id, e.g. "main_instl" becomes "main".
            if (nextRation == null) {
                AdViewUtil.logDebug("nextRation is null!");

                if (interfaceCallback != null) {
                    interfaceCallback.onAdFailed(placeId.replace("_instl", ""));
                }
                return;
            }

            if (!AdUtils.isConnectInternet(context)) { // 没有网络
                AdViewUtil.logInfo("network is unavailable");

                if (interfaceCallback != null) {
                    interfaceCallback.onAdFailed(placeId.replace("_instl", ""));
                }

                return;
            }

            AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", nextRation.name));

            // No layout is checked here, unlike the banner flow. The adapter is stored under the
            // suffixed id, which the public methods rebuild to find it.
            AdViewAdapter adapter = AdViewAdapter.handleAd(context, this, nextRation);
            if (null != adapter) {
                AdEventDispatcher dispatcher = new AdEventDispatcher();
                adapter.setAdapterCallback(dispatcher);
                storeAdapter(placeId, adapter);

                dispatcher.recordRequest(this, nextRation);
            }

        } catch (Throwable t) {
            // Any throwable falls back to a rollover ration, which posts a fresh handle pass.
            AdViewUtil.logWarn("Caught an exception in adapter:", t);
            rotatePriAd(context, placeId);
        }
    }

    public void init(InitConfiguration configuration, String[] placeIds) {
        super.init(configuration, placeIds, "_instl");
    }

    /**
     * Passes null and the caller's unsuffixed id to the adapter; if nothing is stored, it only
     * logs.
     */
    public void reportClick(String placeId) {
        AdViewAdapter oldAdapter = this.getAdAdapter(placeId + "_instl");

        if (oldAdapter != null)
            oldAdapter.reportClick(null, placeId);
        else
            AdViewUtil.logInfo("instl adapter is null report click failed");
    }

    /**
     * Same lookup as reportClick; it only logs when no adapter is stored.
     */
    public void reportImpression(String placeId) {
        AdViewAdapter oldAdapter = this.getAdAdapter(placeId + "_instl");

        if (oldAdapter != null)
            oldAdapter.reportImpression(null, placeId);
        else
            AdViewUtil.logInfo("instl adapter is null report impression failed");
    }

    public void requestAd(Context context, String placeId, AdViewInstlListener callback) {
        setAdListener(placeId, "_instl", callback);
        getScheduler().execute(new ConfigInitTask(context, this, placeId, "_instl"));
    }

    /**
     * Both rotation entry points choose from the rollovers in the same way and post handle to the
     * handler.
     */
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
     * Left empty, so interstitials are never reloaded on a timer.
     */
    @Override
    protected void rotateThreadedDelayed(Context context, String placeId) {

    }

    @Override
    protected void rotateThreadedPri(Context context, String placeId, int delay) {
        getScheduler().schedule(new RotatePriTask(context, this, placeId), delay, TimeUnit.SECONDS);
    }

    /**
     * Needs an adapter stored by an earlier handle pass; otherwise it only logs.
     */
    public void showAd(Context context, String placeId) {
        AdViewAdapter oldAdapter = this.getAdAdapter(placeId + "_instl");

        if (oldAdapter != null)
            oldAdapter.showInstl(context);
        else
            AdViewUtil.logInfo("instl adapter is null ,show ad failed");
    }
}
