/*
 * Singleton manager for splash-style ads, whose ad keys carry a "_spread" suffix. request stores
 * the target ViewGroup, registers the listener and queues a config-init task on the scheduler.
 * handle runs when a HandleTask executes: it takes the active ration, checks the network and
 * passes the ration to AdViewAdapter.handleAd. Whenever handle throws, rotatePriAd makes a
 * rollover ration active and posts handle again. The container and styling fields belong to the
 * single instance, so every request and key shares them.
 */
package com.welretia.cn.manager;

import android.content.Context;
import android.view.ViewGroup;

import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdViewSpreadListener;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewSpreadManager extends AdViewManager{
	/**
	 * Created lazily by getInstance; only the context from the first call is used.
	 */
	private static AdViewSpreadManager sInstance;
	/**
	 * Accepted values for setSpreadNotifyType; the setter stores any int without a range check,
	 * and the default is NOTIFY_COUNTER_NULL.
	 */
	public static final int NOTIFY_COUNTER_NULL = 0;
	public static final int NOTIFY_COUNTER_NUM = 1;
	public static final int NOTIFY_COUNTER_TEXT = 2;
	public static final int NOTIFY_COUNTER_CUSTOM = 3;

	
	/**
	 * Replaced on every request, so a later request takes over the container from an earlier one.
	 */
	public ViewGroup viewGroup; 
	private int notifyType = NOTIFY_COUNTER_NULL;
	private int logoResId;
	private int color;
	private String logoUri;
	
	public static AdViewSpreadManager getInstance(Context context){
		if(sInstance == null){
			sInstance = new AdViewSpreadManager(context);
		}
		return sInstance;
	}
	
	private AdViewSpreadManager(Context context){
		super(context);
	}

	public void init(InitConfiguration configuration,String[] adKeys) {
		// The "_spread" suffix here matches the suffix that request and handle pass for the same
		// keys.
		super.init(configuration,adKeys,"_spread");
	}
	
	public void setSpreadNotifyType(int notifyType){
		this.notifyType = notifyType;
	}
	
	public void setSpreadBackgroudColor(int color){
		this.color = color;
	}
	
	public void setSpreadLogo(int resourceId){
		this.logoResId = resourceId;
	}
	
	/**
	 * The URI and the resource id are kept apart; setting one does not clear the other, and both
	 * getters return whatever was last set.
	 */
	public void setSpreadLogo(String adLogoUri){
		this.logoUri = adLogoUri;
	}
	
	public void request(Context context,String adKey,ViewGroup viewGroup){
		request(context,adKey,viewGroup,null);
	}
	public void request(Context context,String adKey,ViewGroup viewGroup,AdViewSpreadListener listener){
		// The container and listener are set before the task is queued, so they are in place when
		// the asynchronous config step runs.
		this.viewGroup = viewGroup;
		setAdListener(adKey,"_spread", listener);
		getScheduler().execute(new AdViewManager.ConfigInitTask(context, this,adKey,"_spread"));
	}
	
	
	@Override
	protected void rotateThreadedPri(Context context, String adKey, int seconds) {
		// Schedules a RotatePriTask to run after the given number of seconds on the shared
		// scheduler.
		getScheduler().schedule(new AdViewManager.RotatePriTask(context, this,adKey), seconds,TimeUnit.SECONDS);
	}
	
	@Override
	protected void rotateThreadedDelayed(Context context, String adKey) {

	}

	@Override
	protected void rotateAd(Context context, String adKey) {
		AdViewUtil.logInfo("Rotating Ad");
		// Replaces the active ration with one taken from the rollovers and posts handle on the
		// handler to try it; rotatePriAd below does the same.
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

	@Override
	protected void handle(Context context,String adKey) {
		try {
			AdRation2 nextRation = getAcitveRation(adKey);
			AdViewSpreadListener adInterface = (AdViewSpreadListener)getAdInteface(adKey,"_spread");
			if(null == nextRation){
				AdViewUtil.logDebug("nextRation is null!");
				if(null != adInterface){
					// The listener gets the key without the suffix, for example "home_spread"
					// becomes "home".
					adInterface.onAdFailed(adKey.replace("_spread", ""));
				}
				return ;
			}
			
			if (!AdUtils.isConnectInternet(context)) {
				AdViewUtil.logInfo("network is unavailable");
				if(null != adInterface){
					adInterface.onAdFailed(adKey.replace("_spread", ""));
				}
				return;
			}
			AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", nextRation.name));
			AdViewAdapter adViewAdapter = AdViewAdapter.handleAd(context, this,nextRation);
			// A null adapter ends handle with no failure callback and nothing stored.
			if (adViewAdapter != null) {
				// Each adapter gets its own dispatcher, and the adapter is stored before the
				// request is recorded.
				AdEventDispatcher dispatcher = new AdEventDispatcher();
		        adViewAdapter.setAdapterCallback(dispatcher);
		        storeAdapter(adKey, adViewAdapter);
		        dispatcher.recordRequest(this, nextRation);
			}
		} catch (Throwable t) {
			AdViewUtil.logWarn("Caught an exception in adapter:", t);
			// Any Throwable moves on to a rollover ration instead of reaching the caller.
			rotatePriAd(context,adKey);
		}
	}
	
	/**
	 * Looks up the adapter with adKey exactly as given, adding no suffix; exceptions from clean
	 * are printed and swallowed.
	 */
	public void destroySpread(String adKey){
		try {
			if(null != getAdAdapter(adKey)){
				getAdAdapter(adKey).clean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getLogoResId() {
		return logoResId;
	}
	
	public String getLogoUri(){
		return logoUri;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getNotifyType() {
		return notifyType;
	}
}
