/*
 * Singleton manager for video ads that loads an ad per key and later plays or cleans it. requestAd
 * registers a listener under the "_video" suffix and queues a config-init task. handle creates the
 * adapter for the active ration and stores it. playVideo and destoryVideoView find that adapter
 * again by appending "_video" to the caller's key. If handle fails, rotatePriAd makes a rollover
 * ration active and posts handle again, so retries walk through the rollovers.
 */
package com.welretia.cn.manager;

import android.content.Context;

import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdViewVideoListener;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewVideoManager extends AdViewManager {
	
	/**
	 * Created lazily by getInstance; later context arguments are ignored.
	 */
	protected static AdViewVideoManager mInstance;
	
	private AdViewVideoManager(Context context){
		super(context);
	}
	
	public static AdViewVideoManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new AdViewVideoManager(context);
		}
		return mInstance;
	} 

	public void init(InitConfiguration configuration,String[] adKeys) {
		super.init(configuration,adKeys,"_video");
	}
	
	public void requestAd(Context context,String adKey){
		requestAd(context,adKey, null);
	}
	
	public void requestAd(Context context,String adKey,AdViewVideoListener listener){
		// The listener is registered before the task is queued, so the task can report to it.
		setAdListener(adKey,"_video", listener);
		getScheduler().execute(new AdViewManager.ConfigInitTask(context, this,adKey,"_video"));
	}
	
	public void playVideo(Context context,String adKey){
		// Callers pass the bare key and the suffix is added here, for example "reward" looks up
		// "reward_video".
		AdViewAdapter adapter = getAdAdapter(adKey + "_video");
		if(adapter != null){
			// Playback works only after handle has stored an adapter; otherwise the call just
			// logs.
			adapter.showInstl(context);
		}else {
			AdViewUtil.logInfo("video adapter is null ,show ad failed");
		}
	}

	public void destoryVideoView(String adKey){
		AdViewAdapter adapter = getAdAdapter(adKey + "_video");
		if(adapter != null){
			adapter.clean();
		}
	}
	
	@Override
	protected void rotateThreadedPri(Context context, String adKey, int seconds) {
		// Delays a RotatePriTask by the given seconds on the shared scheduler.
		getScheduler().schedule(new AdViewManager.RotatePriTask(context, this,adKey), seconds,TimeUnit.SECONDS);
	}

	@Override
	protected void handle(Context context,String adKey) {
		try {
			AdRation2 nextRation = getAcitveRation(adKey);
			AdViewVideoListener adInterface = (AdViewVideoListener)getAdInteface(adKey,"_video");
			if(null == nextRation){
				AdViewUtil.logDebug("nextRation is null!");
				if(null != adInterface){
					// Failure reports drop the suffix, so "reward_video" is reported as "reward".
					adInterface.onAdFailed(adKey.replace("_video", ""));
				}
				return ;
			}
			
			if (!AdUtils.isConnectInternet(context)) {
				AdViewUtil.logInfo("network is unavailable");
				if(null != adInterface){
					adInterface.onAdFailed(adKey.replace("_video", ""));
				}
				return;
			}
			AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", nextRation.name));
			AdViewAdapter adViewAdapter = AdViewAdapter.handleAd(context, this,nextRation);
			// When handleAd returns null, nothing is stored and the listener is not told.
			if (adViewAdapter != null) {
				AdEventDispatcher dispatcher = new AdEventDispatcher();
		        adViewAdapter.setAdapterCallback(dispatcher);
		        storeAdapter(adKey, adViewAdapter);
		        dispatcher.recordRequest(this, nextRation);
			}
		} catch (Throwable t) {
			AdViewUtil.logWarn("Caught an exception in adapter:", t);
			// Any Throwable from the adapter path switches to a rollover ration and retries.
			rotatePriAd(context,adKey);
		}
	}

	@Override
	protected void rotateThreadedDelayed(Context context, String adKey) {
		
	}

	@Override
	protected void rotateAd(Context context, String adKey) {
		AdViewUtil.logInfo("Rotating Ad");
		// Same rollover step as rotatePriAd: make the next ration active, then post handle.
		AdRation2 nextRation = getRollover(getAdRation(adKey).getRollovers());
		getAdRation(adKey).setActiveRation(nextRation);
		handler.post(new AdViewManager.HandleTask(context, this,adKey));
	}

	@Override
	protected void rotatePriAd(Context context, String adKey) {
		AdViewUtil.logInfo("Rotating Pri Ad");
		AdRation2 nextRation = getRollover(getAdRation(adKey).getRollovers());
		getAdRation(adKey).setActiveRation(nextRation);
		handler.post(new AdViewManager.HandleTask(context, this,adKey));
	}

}
