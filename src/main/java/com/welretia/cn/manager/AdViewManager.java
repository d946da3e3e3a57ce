/*
 * Coordinates ad configs, adapters, layouts and listener callbacks for several ad formats through
 * static maps keyed by a full key, which is a base key plus a format suffix such as "_banner". All
 * manager instances share these maps. init stores the configuration, creates the maps and asks the
 * config loader to fetch configs, and ConfigResultHandler writes the results into adConfigList.
 * ConfigInitTask then picks an active ration for a key and posts a HandleTask to the main-thread
 * handler, where subclasses run handle and the rotate methods. Ad events come back through
 * AdEventDispatcher, which calls the matching listener method by reflection and reports the event
 * to the config loader.
 */
package com.welretia.cn.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.welretia.cn.AdConfigLoader;
import com.welretia.cn.AdViewLayout;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.interfaces.AdCloseListener;
import com.welretia.cn.interfaces.AdViewBannerListener;
import com.welretia.cn.interfaces.AdViewInstlListener;
import com.welretia.cn.interfaces.AdViewNativeListener;
import com.welretia.cn.interfaces.AdViewSpreadListener;
import com.welretia.cn.interfaces.AdViewVideoListener;
import com.welretia.cn.interfaces.ConfigListener;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdExtra;
import com.welretia.cn.util.obj.AdRation;
import com.welretia.cn.util.obj.AdRation2;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AdViewManager {
	/**
	 * Event type codes passed to reportEvent: request sent, request succeeded, impression, click
	 * and request failed.
	 */
	public final static String REQUEST_TYPE = "req";
	public final static String REQUEST_SUCCESSED_TYPE = "sreq";
	public final static String IMPRESSION_TYPE = "show";
	public final static String CLICK_TYPE = "click";
	public final static String REQUEST_FALIED_TYPE = "freq";
	/**
	 * Maps full key to AdRation and is filled by ConfigResultHandler. It stays null until init
	 * runs, and several readers below dereference it without a null check, so init must come
	 * first.
	 */
	private static HashMap adConfigList;
	/**
	 * Maps full key to AdViewAdapter; storeAdapter writes it and getAdAdapter reads it, and init
	 * sizes it.
	 */
	private static LruCache adListCache;
	/**
	 * Maps full key to a SoftReference of AdViewLayout, so a layout can be reclaimed under memory
	 * pressure; getView rebuilds it when the reference is empty.
	 */
	private static HashMap adLayoutList = new HashMap();
	private static InitConfiguration configuration;
	/**
	 * A full key is the base key with one of these appended; removeSuffix strips them again.
	 */
	public static final String BANNER_SUFFIX = "_banner";
	public static final String INSTL_SUFFIX = "_instl";
	public static final String SPREAD_SUFFIX = "_spread";
	public static final String NATIVE_SUFFIX = "_native";
	public static final String VIDEO_SUFFIX = "_video";
	/**
	 * Listener maps, one per format, keyed by full key; setAdListener fills them and getAdInteface
	 * reads them.
	 */
	private static HashMap bannerListenerList;
	private static HashMap instlListenerList;
	private static HashMap spreadListenerList;
	private static HashMap nativeListenerList;
	private static HashMap videoListenerList;
	protected Context context;
	/**
	 * Bound to the main looper by the constructor, so posted HandleTasks run on the UI thread.
	 */
	protected Handler handler = null;
	/**
	 * The keys given to init with duplicates removed, passed to fetchConfigs.
	 */
	private String[] keySet;

	/**
	 * Turns adapter events into listener calls and event reports. The format suffix is taken from
	 * the ration's fullKey minus its baseKey, and it selects both the listener map and the
	 * reported type.
	 */
	public static final class AdEventDispatcher implements AdCloseListener {
		@Override
		public final void onAdRecieved(Context context, AdViewManager manager, AdRation2 ration, String key) {
			AdViewUtil.logDebug("-------------------onSuccesed------------------");
			// Banners schedule their next rotation instead of receiving onAdRecieved. Native
			// managers get their list through onAdReturned instead.
			if (manager instanceof AdViewBannerManager) {
				manager.rotateThreadedDelayed(context, ration.fullKey);
			} else if (!(manager instanceof AdViewNativeManager)) {
				manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdRecieved", new String[] { manager.removeSuffix(key) });
			}
			// Rebuilding the rollover iterator after a success means a later failure restarts the
			// fallback walk from the top of the list.
			manager.resetRollover(manager.getAdRation(ration.fullKey));
			AdConfigLoader.getInstance(manager.context).reportEvent(suffixOf(ration), AdViewManager.REQUEST_SUCCESSED_TYPE, ration);
		}

		@Override
		public final void onAdFailed(Context context, AdViewManager manager, AdRation2 ration, String key) {
			AdViewUtil.logDebug("-------------------onFailed------------------");
			// Banner and spread managers get no onAdFailed callback here, but every manager still
			// moves on through rotatePriAd.
			if (!(manager instanceof AdViewBannerManager) && !(manager instanceof AdViewSpreadManager)) {
				manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdFailed", new String[] { manager.removeSuffix(key) });
			}
			manager.rotatePriAd(context, ration.fullKey);
			AdConfigLoader.getInstance(manager.context).reportEvent(suffixOf(ration), AdViewManager.REQUEST_FALIED_TYPE, ration);
		}

		@Override
		public final void onAdDisplayed(AdViewManager manager, AdRation2 ration, String key) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdDisplay", new String[] { manager.removeSuffix(key) });
			AdConfigLoader.getInstance(manager.context).reportEvent(suffixOf(ration), AdViewManager.IMPRESSION_TYPE, ration);
		}

		@Override
		public final void onAdClick(AdViewManager manager, AdRation2 ration, String key) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdClick", new String[] { manager.removeSuffix(key) });
			AdConfigLoader.getInstance(manager.context).reportEvent(suffixOf(ration), AdViewManager.CLICK_TYPE, ration);
		}

		@Override
		public final void onAdClosed(AdViewManager manager, AdRation2 ration, String key) {
			// Interstitial listeners are told through onAdDismiss; every other format gets
			// onAdClose.
			if (manager instanceof AdViewInstlManager) {
				manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdDismiss", new String[] { manager.removeSuffix(key) });
			} else {
				manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdClose", new String[] { manager.removeSuffix(key) });
			}
		}

		@Override
		public final void onAdRotated(Context context, AdViewManager manager, AdRation2 ration) {
			// A rotation resets the fallback order, then schedules the next delayed rotation.
			AdRation adRation = manager.getAdRation(ration.fullKey);
			manager.resetRollover(adRation);
			manager.rotateThreadedDelayed(context, ration.fullKey);
		}

		@Override
		public final void onAdReady(AdViewManager manager, AdRation2 ration, String key) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdReady", new String[] { manager.removeSuffix(key) });
		}

		@Override
		public final void onAdEndPlay(AdViewManager manager, AdRation2 ration, String key, Boolean canClose) {
			// Object[] is used because the arguments mix a String with a Boolean.
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdPlayEnd", new Object[] { manager.removeSuffix(key), canClose });
		}

		@Override
		public final void onAdReturned(AdViewManager manager, AdRation2 ration, String key, List list) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdRecieved", new Object[] { manager.removeSuffix(key), list });
		}

		@Override
		public final void onAdStartPlay(AdViewManager manager, AdRation2 ration, String key) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdPlayStart", new Object[] { manager.removeSuffix(key) });
			// For video, the start of play is reported as the impression.
			AdConfigLoader.getInstance(manager.context).reportEvent(suffixOf(ration), AdViewManager.IMPRESSION_TYPE, ration);
		}

		@Override
		public final void onAdStatusChange(AdViewManager manager, AdRation2 ration, String key, int percent) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdStatusChanged", new Object[] { manager.removeSuffix(key), percent });
		}

		@Override
		public final void onAdSpreadNotifyCustom(AdViewManager manager, AdRation2 ration, String key, ViewGroup group, int action, int percent) {
			manager.notifyInterface(manager, ration.baseKey, suffixOf(ration), "onAdSpreadNotifyCallback", new Object[] { manager.removeSuffix(key), group, action, percent });
		}

		/**
		 * Example: fullKey "abc_banner" with baseKey "abc" gives "_banner". replace removes every
		 * occurrence of baseKey, not only the leading one.
		 */
		private static String suffixOf(AdRation2 ration) {
			if (ration == null) {
				return null;
			}
			return ration.fullKey.replace(ration.baseKey, "");
		}

		public final void recordRequest(AdViewManager manager, AdRation2 ration) {
			AdConfigLoader.getInstance(manager.context).reportEvent(suffixOf(ration), AdViewManager.REQUEST_TYPE, ration);
		}
	}

	/**
	 * Keeps the application context rather than the given one, so the manager holds no reference
	 * to an activity.
	 */
	protected AdViewManager(Context context) {
		this.context = context.getApplicationContext();
		if (this.handler == null) {
			this.handler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Returns the context that ConfigInitTask stored on the ration, or null when the key has no
	 * config.
	 */
	public static Context getAdRationContext(String fullKey) {
		if (adConfigList.get(fullKey) == null) {
			return null;
		}
		return ((AdRation) adConfigList.get(fullKey)).getContextReference();
	}

	public static InitConfiguration getConfiguration() {
		return configuration;
	}

	private void setAdRationContext(String fullKey, Context context) {
		// Does nothing when there is no config for the key.
		if (adConfigList.size() != 0 && adConfigList.get(fullKey) != null) {
			((AdRation) adConfigList.get(fullKey)).setContextReference(context);
		}
	}

	/**
	 * Empties the layout and then inserts the view with size rules chosen by the active ration's
	 * type. The key is forced to the banner form first: "abc" becomes "abc_banner", and
	 * "abc_banner" stays as it is. With no active ration the layout is left empty.
	 */
	public void addSubView(AdViewLayout adViewLayout, View view, String fullKey) {
		if (adViewLayout != null && view != null) {
			adViewLayout.removeAllViews();
			if (!fullKey.endsWith(BANNER_SUFFIX)) {
				fullKey = fullKey + BANNER_SUFFIX;
			}
			AdRation2 adRation2 = getAcitveRation(fullKey);
			if (adRation2 == null) {
				AdViewUtil.logInfo("activaRtion is null");
			} else {
				RelativeLayout.LayoutParams layoutParams;
				// For types 33 and 42 an empty LinearLayout is added first. The ad view is then
				// put in front of it at index 0.
				if (adRation2.type == 33 || adRation2.type == 42) {
					layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					adViewLayout.addView(new LinearLayout(adViewLayout.getContext()));
				} else if (adRation2.type == 59) {
					// For type 59 the configured adGdtSize picks the height. BANNER gives 50
					// scaled by density, so density 2.0 gives 100 px.
					switch (configuration.adGdtSize) {
						case BANNER:
							layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50.0d * AdUtils.getDensity(adViewLayout.getContext())));
							break;
						default:
							layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							break;
					}
				} else {
					layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				// The ad view is inserted at index 0.
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				adViewLayout.addView(view, 0, layoutParams);
				adViewLayout.updateRation(adRation2);
			}
		}
	}

	/**
	 * Shuts down the scheduler shared through the config loader and empties every static map. This
	 * affects all manager instances. The maps stay non-null, so a later init reuses them.
	 * Exceptions are printed and swallowed.
	 */
	public void destroy() {
		try {
			if (getScheduler() != null) {
				getScheduler().shutdownNow();
			}
			if (adLayoutList != null) {
				adLayoutList.clear();
			}
			if (adConfigList != null) {
				adConfigList.clear();
			}
			if (adListCache != null) {
				adListCache.evictAll();
			}
			if (bannerListenerList != null) {
				bannerListenerList.clear();
			}
			if (instlListenerList != null) {
				instlListenerList.clear();
			}
			if (spreadListenerList != null) {
				spreadListenerList.clear();
			}
			if (nativeListenerList != null) {
				nativeListenerList.clear();
			}
			if (videoListenerList != null) {
				videoListenerList.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key has no config.
	 */
	protected synchronized AdRation2 getAcitveRation(String fullKey) {
		if (adConfigList.get(fullKey) == null) {
			return null;
		}
		return ((AdRation) adConfigList.get(fullKey)).getActiveRation();
	}

	/**
	 * Logs every cached adapter before looking up the requested one, and returns null when it is
	 * absent.
	 */
	protected AdViewAdapter getAdAdapter(String fullKey) {
		AdViewUtil.logInfo("getAdAdapter " + adListCache.size() + "  key is : " + fullKey);
		Set keys = adListCache.snapshot().keySet();
		Iterator it = keys.iterator();
		for (int i = 0; i < adListCache.size(); i++) {
			String key = (String) it.next();
			AdViewUtil.logInfo("getAdpter Maps " + key + " : " + adListCache.get(key));
		}
		if (adListCache.get(fullKey) == null) {
			return null;
		}
		return (AdViewAdapter) adListCache.get(fullKey);
	}

	/**
	 * Requires a config for fullKey.
	 */
	public int getAdCount(String fullKey) {
		return ((AdRation) adConfigList.get(fullKey)).getAdCount();
	}

	/**
	 * The suffix is appended only when the key does not already end with a known suffix. ("abc",
	 * "_banner") and ("abc_banner", "_banner") both look up "abc_banner" in the banner map. An
	 * unrecognised suffix is logged and gives null.
	 */
	public Object getAdInteface(String fullKey, String suffix) {
		AdViewUtil.logInfo(fullKey + "  :  " + suffix);
		if (!TextUtils.isEmpty(suffix) && !(fullKey.endsWith(BANNER_SUFFIX) || fullKey.endsWith(INSTL_SUFFIX) || fullKey.endsWith(SPREAD_SUFFIX) || fullKey.endsWith(NATIVE_SUFFIX) || fullKey.endsWith(VIDEO_SUFFIX))) {
			fullKey = fullKey + suffix;
		}
		if (suffix.equals(BANNER_SUFFIX)) {
			return bannerListenerList.get(fullKey);
		}
		if (suffix.equals(INSTL_SUFFIX)) {
			return instlListenerList.get(fullKey);
		}
		if (suffix.equals(SPREAD_SUFFIX)) {
			return spreadListenerList.get(fullKey);
		}
		if (suffix.equals(NATIVE_SUFFIX)) {
			return nativeListenerList.get(fullKey);
		}
		if (suffix.equals(VIDEO_SUFFIX)) {
			return videoListenerList.get(fullKey);
		}
		AdViewUtil.logInfo("error suffix");
		return null;
	}

	protected synchronized AdRation getAdRation(String fullKey) {
		return (AdRation) adConfigList.get(fullKey);
	}

	/**
	 * An unknown suffix gives null, and notifyInterface then skips the call.
	 */
	protected Class getClassType(String suffix) {
		if (suffix.equals(BANNER_SUFFIX)) {
			return AdViewBannerListener.class;
		}
		if (suffix.equals(INSTL_SUFFIX)) {
			return AdViewInstlListener.class;
		}
		if (suffix.equals(SPREAD_SUFFIX)) {
			return AdViewSpreadListener.class;
		}
		if (suffix.equals(NATIVE_SUFFIX)) {
			return AdViewNativeListener.class;
		}
		if (suffix.equals(VIDEO_SUFFIX)) {
			return AdViewVideoListener.class;
		}
		return null;
	}

	/**
	 * Requires a config for fullKey.
	 */
	public AdExtra getExtra(String fullKey) {
		return ((AdRation) adConfigList.get(fullKey)).getExtra();
	}

	/**
	 * In dispatch mode 0 a number is drawn in [0, 100) and weights are summed until the running
	 * total reaches it. With weights 30, 50, 20 and a draw of 65, the totals are 30 and then 80,
	 * so the second ration wins. If the total never reaches the draw, the last ration is returned.
	 * In other modes the next rollover entry is returned. An empty list gives null.
	 */
	protected synchronized AdRation2 getRation(AdRation adRation) {
		AdRation2 adRation2 = null;
		if (adRation == null) {
			AdViewUtil.logInfo("getRation is null");
		}
		double draw = new Random().nextDouble() * 100.0d;
		double total = 0.0d;
		Iterator it = AdViewUtil.dispatchMode == 0 ? adRation.getRation().iterator() : adRation.getRollovers();
		// Weighted pick in dispatch mode 0, otherwise the next rollover entry
		while (it.hasNext()) {
			adRation2 = (AdRation2) it.next();
			if (AdViewUtil.dispatchMode != 0) {
				break;
			}
			total += adRation2.weight;
			if (total >= draw) {
				break;
			}
		}
		return adRation2;
	}

	/**
	 * Each call consumes one entry of the iterator. It gives null when the iterator is null or
	 * exhausted.
	 */
	protected synchronized AdRation2 getRollover(Iterator it) {
		AdRation2 adRation2 = null;
		if (it == null) {
			return null;
		}
		if (it.hasNext()) {
			adRation2 = (AdRation2) it.next();
		}
		return adRation2;
	}

	/**
	 * The executor comes from the config loader rather than from this manager, so destroy stops it
	 * for everyone.
	 */
	protected ScheduledExecutorService getScheduler() {
		return AdConfigLoader.getInstance(this.context).getScheduler();
	}

	/**
	 * Reuses the cached layout while its soft reference still holds it. Otherwise it builds a new
	 * one, with the close button shown only when bannerSwitcher is CANCLOSED, and caches it.
	 * Either way the layout is refreshed with the current active ration. Exceptions are printed,
	 * and the result is whatever layout existed at that point, possibly null.
	 */
	protected synchronized AdViewLayout getView(Context activity, AdViewManager adViewManager, String fullKey) {
		AdViewLayout adViewLayout = null;
		try {
			if (adLayoutList == null) {
				adLayoutList = new HashMap();
			}
			if (adLayoutList.get(fullKey) != null) {
				adViewLayout = (AdViewLayout) ((SoftReference) adLayoutList.get(fullKey)).get();
			}
			if (adViewLayout == null) {
				adViewLayout = new AdViewLayout(activity, adViewManager);
				if (configuration.bannerSwitcher == InitConfiguration.BannerSwitcher.CANCLOSED) {
					adViewLayout.setCloceBtn(true);
				} else {
					adViewLayout.setCloceBtn(false);
				}
				adLayoutList.put(fullKey, new SoftReference(adViewLayout));
			}
			AdRation2 adRation = getAcitveRation(fullKey);
			if (adRation != null) {
				adViewLayout.updateRation(adRation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adViewLayout;
	}

	/**
	 * Uses the context stored on the ration, which is null when the key has no config.
	 */
	public synchronized AdViewLayout getView(AdViewManager adViewManager, String fullKey) {
		return getView(getAdRationContext(fullKey), adViewManager, fullKey);
	}

	/**
	 * With justNew a fresh layout always replaces the cached one; otherwise this behaves like the
	 * two-argument getView.
	 */
	public synchronized AdViewLayout getView(AdViewManager adViewManager, String fullKey, boolean justNew) {
		AdViewLayout adViewLayout = null;
		try {
			if (justNew) {
				if (adLayoutList == null) {
					adLayoutList = new HashMap();
				}
				adViewLayout = new AdViewLayout(getAdRationContext(fullKey), adViewManager);
				if (configuration.bannerSwitcher == InitConfiguration.BannerSwitcher.CANCLOSED) {
					adViewLayout.setCloceBtn(true);
				} else {
					adViewLayout.setCloceBtn(false);
				}
				adLayoutList.put(fullKey, new SoftReference(adViewLayout));
				AdRation2 adRation = getAcitveRation(fullKey);
				if (adRation != null) {
					adViewLayout.updateRation(adRation);
				}
			} else {
				adViewLayout = getView(getAdRationContext(fullKey), adViewManager, fullKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adViewLayout;
	}

	/**
	 * Runs on the main thread through HandleTask once ConfigInitTask has set an active ration.
	 */
	protected abstract void handle(Context context, String fullKey);

	/**
	 * The only config check here that tolerates adConfigList being null.
	 */
	protected boolean hasConfig(String fullKey) {
		return adConfigList != null && adConfigList.size() != 0 && adConfigList.get(fullKey) != null;
	}

	/**
	 * Stores config in a static field, so the last init call sets the configuration for every
	 * manager. The shared maps are created only once. Example: keys {"a", "b", "a"} give a keySet
	 * of two entries, in HashSet order.
	 */
	protected void init(InitConfiguration config, String[] keys, String suffix) {
		configuration = config;
		Set tmp = new HashSet(Arrays.asList(keys));
		this.keySet = new String[tmp.size()];
		tmp.toArray(this.keySet);
		if (adConfigList == null) {
			adConfigList = new HashMap();
		}
		if (adListCache == null) {
			// LruCache counts entries by default, so the limit is the number of adapters, not
			// bytes. A 64 MiB heap limit gives 8,388,608.
			int maxMemory = ((int) Runtime.getRuntime().maxMemory()) / 8;
			AdViewUtil.logInfo("cache size is : " + maxMemory);
			adListCache = new LruCache(maxMemory);
		}
		if (adLayoutList == null) {
			adLayoutList = new HashMap();
		}
		if (bannerListenerList == null) {
			bannerListenerList = new HashMap();
		}
		if (instlListenerList == null) {
			instlListenerList = new HashMap();
		}
		if (spreadListenerList == null) {
			spreadListenerList = new HashMap();
		}
		if (nativeListenerList == null) {
			nativeListenerList = new HashMap();
		}
		if (videoListenerList == null) {
			videoListenerList = new HashMap();
		}
		// The only difference between the two branches is the boolean flag, which is true only for
		// UpdateMode.EVERYTIME.
		if (configuration.updateMode == InitConfiguration.UpdateMode.EVERYTIME) {
			AdConfigLoader.getInstance(this.context).fetchConfigs(this.keySet, suffix, true, new ConfigResultHandler());
		} else {
			AdConfigLoader.getInstance(this.context).fetchConfigs(this.keySet, suffix, false, new ConfigResultHandler());
		}
	}

	/**
	 * The method is looked up by name and argument count, so int, List and ViewGroup parameters
	 * match too; a listener without it is skipped. Any exception is printed and swallowed, so no
	 * listener failure reaches the caller.
	 */
	protected void invokeInterface(Class listenerType, String methodName, Object listener, Object[] params) {
		try {
			if (listener == null) {
				AdViewUtil.logInfo("interfaces is null");
				return;
			}
			int length = params.length;
			for (Method method : listenerType.getMethods()) {
				// The first method that matches by name and argument count is invoked.
				// Method.invoke unboxes Integer and Boolean arguments for primitive parameters.
				if (method.getName().equals(methodName) && method.getParameterTypes().length == length) {
					method.invoke(listener, params);
					return;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The suffix, such as "_banner", selects the listener interface, and getAdInteface appends
	 * it to baseKey to find the registered listener. An
	 * unknown suffix gives no type, so nothing is called.
	 */
	protected void notifyInterface(AdViewManager manager, String baseKey, String suffix, String methodName, Object[] params) {
		Class type = getClassType(suffix);
		if (type != null) {
			invokeInterface(type, methodName, manager.getAdInteface(baseKey, suffix), params);
		}
	}

	/**
	 * Empties the layout, then sizes the view by the ration type and centres it. A null view
	 * leaves the layout untouched. A null ration leaves the layout emptied with nothing added.
	 */
	public void pushSubView(AdViewLayout adViewLayout, View view, AdRation2 currAdRation2) {
		if (adViewLayout != null) {
			if (view != null) {
				try {
					LayoutParams layoutParams;
					Context layoutContext = adViewLayout.getContext();
					adViewLayout.removeAllViews();
					if (currAdRation2 != null) {
						// Types 28 and 24 fill the width at their natural height, and types 7 and
						// 64 fill the width at 50 scaled by density.
						if (currAdRation2.type == 28 || currAdRation2.type == 24) {
							layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						} else if (currAdRation2.type == 7 || currAdRation2.type == 64) {
							layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50.0d * AdUtils.getDensity(layoutContext)));
						} else if (currAdRation2.type == 3) {
							// Type 3 is a fixed 320 by 50 block; at density 2.0 that is 640 by 100
							// px.
							float density = adViewLayout.getContext().getResources().getDisplayMetrics().density;
							layoutParams = new LayoutParams(Math.round(320.0f * density), Math.round(50.0f * density));
							layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						} else if (currAdRation2.type == 998 || currAdRation2.type == 997) {
							int bannerWidth = (int) (320.0d * AdUtils.getDensity(layoutContext));
							int bannerHeight = (int) (50.0d * AdUtils.getDensity(layoutContext));
							switch (getConfiguration().adSize) {
								case BANNER_480X75:
									bannerWidth = (int) (480.0d * AdUtils.getDensity(layoutContext));
									bannerHeight = (int) (75.0d * AdUtils.getDensity(layoutContext));
									break;
								case BANNER_728X90:
									bannerWidth = (int) (728.0d * AdUtils.getDensity(layoutContext));
									bannerHeight = (int) (90.0d * AdUtils.getDensity(layoutContext));
									break;
								case BANNER_AUTO_FILL:
									bannerWidth = AdViewUtil.getDeviceWidth(layoutContext);
									bannerHeight = (int) (bannerWidth / 6.4d);
									break;
								default:
									break;
							}
							layoutParams = new LayoutParams(bannerWidth, bannerHeight);
						} else {
							layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						}
						layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						adViewLayout.addView(view, 0, layoutParams);
						adViewLayout.updateRation(currAdRation2);
						// Requests a redraw after the view and ration change.
						adViewLayout.invalidate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes every occurrence, wherever it appears, so "abc_banner" becomes "abc" and "x_video_y"
	 * becomes "x_y".
	 */
	protected String removeSuffix(String fullKey) {
		return fullKey.replace(BANNER_SUFFIX, "").replace(INSTL_SUFFIX, "").replace(SPREAD_SUFFIX, "").replace(NATIVE_SUFFIX, "").replace(VIDEO_SUFFIX, "");
	}

	/**
	 * Changes the given list in place and returns it. Only the first type-997 entry is removed,
	 * and a new ad-fill entry from createAdFill is then inserted.
	 */
	protected List resetList(List list, String fullKey, String suffix, int adfillCount, int realCount, double percent) {
		int i = 0;
		int index = -1;
		// Example with percent 0.5: adfill 3 and real 1 give a share of 0.75, so the entry goes at
		// the end. Adfill 1 and real 3 give 0.25, so it goes at index 0. With both counts zero it
		// goes at the end of a non-empty list.
		int sum = adfillCount + realCount;
		for (int j = 0; j < list.size(); j++) {
			if (((AdRation2) list.get(j)).type == 997) {
				index = j;
				break;
			}
		}
		if (index != -1) {
			list.remove(index);
		}
		// The ad-fill entry goes last once its share exceeds the threshold, otherwise first
		adfillCount = sum != 0 ? ((((double) adfillCount) / ((double) sum)) <= percent || list.isEmpty()) ? 0 : 1 : !list.isEmpty() ? 1 : 0;
		if (adfillCount != 0) {
			i = list.size();
		}
		list.add(i, AdConfigLoader.getInstance(this.context).createAdFill(fullKey, suffix));
		return list;
	}

	/**
	 * The ad-fill reordering runs only when the class "com.welretia.cn.sub.util.AdUtils" can be loaded
	 * and the ration has ad-fill. It always uses the banner counters.
	 */
	protected synchronized void resetRollover(AdRation adRation) {
		try {
			if (Class.forName("com.welretia.cn.sub.util.AdUtils") != null && adRation.isHasAdFill()) {
				resetList(adRation.getRation(), adRation.getKey(), adRation.getSuffix(), AdViewUtil.adfill_count_banner, AdViewUtil.common_count_banner, AdViewUtil.adfill_precent_banner);
			}
		} catch (ClassNotFoundException e) {
			// ad-fill support is not bundled
		} finally {
			// Runs in every case, so the rollover iterator always starts again at the first entry
			// of the possibly reordered list.
			adRation.setRollovers(adRation.getRation().iterator());
		}
	}

	/**
	 * Run by RotateTask.
	 */
	protected abstract void rotateAd(Context context, String fullKey);

	/**
	 * Called on failure, when ConfigInitTask finds no ration, and by RotatePriTask.
	 */
	protected abstract void rotatePriAd(Context context, String fullKey);

	/**
	 * Called after a banner success and after a rotation.
	 */
	protected abstract void rotateThreadedDelayed(Context context, String fullKey);

	protected abstract void rotateThreadedPri(Context context, String fullKey, int seconds);

	/**
	 * Requires a config for fullKey.
	 */
	protected void setAdCount(String fullKey, int adCount) {
		((AdRation) adConfigList.get(fullKey)).setAdCount(adCount);
	}

	/**
	 * Unlike getAdInteface, this always appends the suffix. The listener must implement the
	 * interface for that suffix, or the cast throws ClassCastException. An unknown suffix is only
	 * logged.
	 */
	protected void setAdListener(String fullKey, String suffix, Object listener) {
		fullKey = fullKey + suffix;
		if (suffix.equals(BANNER_SUFFIX)) {
			if (bannerListenerList == null) {
				bannerListenerList = new HashMap();
			}
			bannerListenerList.put(fullKey, (AdViewBannerListener) listener);
		} else if (suffix.equals(INSTL_SUFFIX)) {
			if (instlListenerList == null) {
				instlListenerList = new HashMap();
			}
			instlListenerList.put(fullKey, (AdViewInstlListener) listener);
		} else if (suffix.equals(SPREAD_SUFFIX)) {
			if (spreadListenerList == null) {
				spreadListenerList = new HashMap();
			}
			spreadListenerList.put(fullKey, (AdViewSpreadListener) listener);
		} else if (suffix.equals(NATIVE_SUFFIX)) {
			if (nativeListenerList == null) {
				nativeListenerList = new HashMap();
			}
			nativeListenerList.put(fullKey, (AdViewNativeListener) listener);
		} else if (suffix.equals(VIDEO_SUFFIX)) {
			if (videoListenerList == null) {
				videoListenerList = new HashMap();
			}
			videoListenerList.put(fullKey, (AdViewVideoListener) listener);
		} else {
			AdViewUtil.logInfo("error suffix");
		}
	}

	/**
	 * Putting a new adapter may evict the least recently used one once the entry limit is reached;
	 * every remaining entry is then logged.
	 */
	protected void storeAdapter(String fullKey, AdViewAdapter adViewAdapter) {
		AdViewUtil.logInfo("adapter add key=" + fullKey + " adapter =" + adViewAdapter);
		adListCache.put(fullKey, adViewAdapter);
		AdViewUtil.logInfo("adapter size is : " + adListCache.size());
		Set keys = adListCache.snapshot().keySet();
		Iterator it = keys.iterator();
		for (int i = 0; i < adListCache.size(); i++) {
			String key = (String) it.next();
			AdViewUtil.logInfo("adapter has key=" + key + " adapter =" + adListCache.get(key));
		}
	}

	/**
	 * Results from the cache and from the network are both written by key, so a later result
	 * replaces an earlier config for the same key. Load failures are only logged.
	 */
	final class ConfigResultHandler implements ConfigListener {
		@Override
		final public void onLoadFailed(String message) {
			AdViewUtil.logInfo("onConfigLoadedFialed " + message);
		}

		@Override
		final public void onLoadedFromCache(List adRationList) {
			AdViewUtil.logInfo("onConfigLoadedFromCache");
			Iterator it = adRationList.iterator();
			while (it.hasNext()) {
				AdRation adRation = (AdRation) it.next();
				adConfigList.put(adRation.getKey(), adRation);
			}
		}

		@Override
		final public void onLoadedFromInternet(List adRationList) {
			AdViewUtil.logInfo("onConfigLoadedFromInternet");
			Iterator it = adRationList.iterator();
			while (it.hasNext()) {
				AdRation adRation = (AdRation) it.next();
				adConfigList.put(adRation.getKey(), adRation);
			}
		}
	}

	/**
	 * Holds the manager softly, so if the reference has been cleared before the posted task runs,
	 * run does nothing.
	 */
	public static final class HandleTask implements Runnable {
		private String key;
		private Context context;
		private SoftReference managerRef;

		public HandleTask(Context cxt, AdViewManager manager, String fullKey) {
			this.key = fullKey;
			this.context = cxt;
			this.managerRef = new SoftReference(manager);
		}

		@Override
		final public void run() {
			AdViewManager manager = (AdViewManager) this.managerRef.get();
			if (manager != null) {
				manager.handle(this.context, this.key);
			}
		}
	}

	/**
	 * Same pattern as HandleTask, but calls rotatePriAd.
	 */
	public static final class RotatePriTask implements Runnable {
		private String key;
		private Context context;
		private SoftReference adViewManagerReference;

		public RotatePriTask(Context cxt, AdViewManager manager, String fullKey) {
			this.key = fullKey;
			this.context = cxt;
			this.adViewManagerReference = new SoftReference(manager);
		}

		@Override
		final public void run() {
			AdViewManager manager = (AdViewManager) this.adViewManagerReference.get();
			if (manager != null) {
				manager.rotatePriAd(this.context, this.key);
			}
		}
	}

	/**
	 * Same pattern as HandleTask, but calls rotateAd.
	 */
	public static final class RotateTask implements Runnable {
		private String key;
		private Context context;
		private SoftReference adViewManagerReference;

		public RotateTask(Context cxt, AdViewManager manager, String fullKey) {
			this.key = fullKey;
			this.context = cxt;
			this.adViewManagerReference = new SoftReference(manager);
		}

		@Override
		final public void run() {
			AdViewManager manager = (AdViewManager) this.adViewManagerReference.get();
			if (manager != null) {
				manager.rotateAd(this.context, this.key);
			}
		}
	}

	/**
	 * owner is the enclosing manager, used for config lookups. managerRef is the manager passed
	 * in, held weakly and used for callbacks and fallback. With a config, run stores the context
	 * and count, picks a ration, marks it active, posts a HandleTask and sends tracking. If no
	 * ration is picked, it falls back to rotatePriAd. If the key has no config, it reports
	 * onAdFailed with the base key.
	 */
	public final class ConfigInitTask implements Runnable {
		private Context context;
		private String fullKey;
		private AdViewManager owner;
		private WeakReference managerRef;
		private String key;
		private String suffix;
		private int count;

		public ConfigInitTask(Context cxt, AdViewManager m, String key, String postfix) {
			this.owner = AdViewManager.this;
			this.managerRef = new WeakReference(m);
			this.context = cxt;
			this.key = key;
			this.suffix = postfix;
		}

		public ConfigInitTask(Context cxt, AdViewManager m, String key, String postfix, int count) {
			this.owner = AdViewManager.this;
			this.managerRef = new WeakReference(m);
			this.key = key;
			this.context = cxt;
			// Counts outside 1 to 5 become 1: 0 gives 1, 7 gives 1 and 3 stays 3. The other
			// constructor leaves count at 0.
			if (count <= 0 || count > 5) {
				count = 1;
			}
			this.count = count;
			this.suffix = postfix;
		}

		@Override
		public synchronized final void run() {
			try {
				this.fullKey = this.key + this.suffix;
				AdViewUtil.logInfo("InitRunnable: " + this.key);
				if (this.owner.hasConfig(this.fullKey)) {
					if (this.context != null) {
						this.owner.setAdRationContext(this.fullKey, this.context);
					}
					this.owner.setAdCount(this.fullKey, this.count);
					AdRation2 currAdRation2 = this.owner.getRation(this.owner.getAdRation(this.fullKey));
					if (currAdRation2 != null) {
						((AdRation) adConfigList.get(this.fullKey)).setActiveRation(currAdRation2);
						// Handing off to the main thread lets handle touch views, and the ration
						// is already marked active by then.
						this.owner.handler.post(new HandleTask(this.context, (AdViewManager) this.managerRef.get(), this.fullKey));
						AdConfigLoader.getInstance(this.context).sendTracking(currAdRation2.trackingId, currAdRation2);
						return;
					}
					((AdViewManager) this.managerRef.get()).rotatePriAd(this.context, this.fullKey);
					return;
				}
				AdViewUtil.logInfo("Can not find the config with key, plz check later");
				// Passing the base key and the suffix lets getAdInteface rebuild the full key to
				// find the listener.
				AdViewManager.this.notifyInterface((AdViewManager) this.managerRef.get(), this.key, this.suffix, "onAdFailed",
						new String[] { this.key });
			} catch (Exception e) {
				// Any exception during setup is also reported to the listener as onAdFailed.
				e.printStackTrace();
				AdViewManager.this.notifyInterface((AdViewManager) this.managerRef.get(), this.key, this.suffix, "onAdFailed", new String[] { this.key });
			}
		}
	}
}
