/*
 * Creates the ad adapter for a placement entry (ration) and passes that adapter's ad events on to
 * an AdCloseListener. handleAd is the entry point: getAdapter looks up a class in AdapterRegistry
 * by ration.adapterClassName, getNetworkAdapter builds it by reflection, sets the manager and
 * ration, and calls initAdapter, and handleAd then calls handle. Subclasses override the empty
 * hooks and report events through the protected on* methods or the public rotate/report methods.
 * The manager is held only through a SoftReference, so every forwarding method first checks that
 * it is still reachable and that a callback has been set, and otherwise drops the event without
 * any notice.
 */
package com.welretia.cn.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.interfaces.AdCloseListener;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class AdViewAdapter {

    public boolean isShow = false;
    /**
     * Receives every forwarded event; it is null until setAdapterCallback is called, and events
     * raised before then are dropped.
     */
    protected AdCloseListener innerCallback;
    /**
     * A soft reference does not keep the manager alive on its own; once it is cleared, forwarding
     * methods and subclass handlers return without effect.
     */
    protected SoftReference<AdViewManager> adViewManagerReference;
    /**
     * The rotate/report methods send this stored ration, while the protected on* methods send the
     * ration passed to them.
     */
    protected AdRation2 ration;
    protected boolean isStop;

    /**
     * Required by getNetworkAdapter, which calls the public no-arg constructor; the fields stay
     * null until setParamters runs.
     */
    public AdViewAdapter() {
    }

    public AdViewAdapter(AdViewManager adViewManager, AdRation2 ration) {
        setParamters(adViewManager, ration);
    }

    /**
     * Called by handleAd only after initAdapter has run; the base version does nothing.
     */
    protected void handle() {

    }

    public void cancleSpread() {

    }

    /**
     * Returns null both when no class is registered for the name and when reflective construction
     * fails.
     */
    private static AdViewAdapter getAdapter(Context context,
                                            AdViewManager adViewManager, AdRation2 ration) {
        // Create right adapter
        Class networkAdapterClass = AdapterRegistry.getInstance().getAdapterClass(ration.adapterClassName);

        if (networkAdapterClass != null) return getNetworkAdapter(context, networkAdapterClass, adViewManager, ration);
        return unknownAdNetwork(ration);
    }


    /**
     * Needs a public no-arg constructor and a class that extends AdViewAdapter. Parameters are set
     * before initAdapter so subclasses can read ration and the manager reference there. Reflective
     * lookup or construction failures are logged, leaving null.
     */
    private static AdViewAdapter getNetworkAdapter(Context context,
                                                   Class adapterClass, AdViewManager adViewManager, AdRation2 ration) {
        AdViewAdapter adapter = null;
        try {
            adapter = (AdViewAdapter) adapterClass.getConstructor().newInstance();
            adapter.setParamters(adViewManager, ration);
            adapter.initAdapter(context, adViewManager, ration);
        } catch (SecurityException e) {
            AdViewUtil.logWarn("Can't create adapter " + adapterClass.getName(), e);
        } catch (NoSuchMethodException e) {
            AdViewUtil.logWarn("Can't create adapter " + adapterClass.getName(), e);
        } catch (InstantiationException e) {
            AdViewUtil.logWarn("Can't create adapter " + adapterClass.getName(), e);
        } catch (IllegalAccessException e) {
            AdViewUtil.logWarn("Can't create adapter " + adapterClass.getName(), e);
        } catch (InvocationTargetException e) {
            AdViewUtil.logWarn("Can't create adapter " + adapterClass.getName(), e);
        }
        // Still null if any of the caught exceptions occurred, so handleAd skips handle().
        return adapter;
    }

    /**
     * The fresh adapter has no callback yet while handle() runs, so any event a subclass raises
     * synchronously inside handle() is dropped; the caller must call setAdapterCallback on the
     * returned adapter to receive later events.
     */
    public static AdViewAdapter handleAd(Context context,
                                         AdViewManager adViewManager, AdRation2 ration) {
        AdViewAdapter adapter = getAdapter(context, adViewManager, ration);

        if(adapter != null) {
            AdViewUtil.logInfo("Valid adapter, calling handle()");
            adapter.handle();
            return adapter;
        }
        return null;
    }

    /**
     * Always yields null after logging ration.type, so the caller treats the entry as unsupported.
     */
    private static AdViewAdapter unknownAdNetwork(AdRation2 ration) {
        AdViewUtil.logInfo("Unsupported ration type: " + ration.type);
        return null;
    }

    /**
     * Hook that runs once, after setParamters and before handle; the base version does nothing.
     */
    protected void initAdapter(Context context,
                               AdViewManager adViewManager, AdRation2 ration) {

    }

    public void clean() {
    }

    /**
     * The base adapter supplies no view, so callers get null unless a subclass overrides this.
     */
    public View getContentView() {
        return null;
    }

    public void setAdapterCallback(AdCloseListener innerCallback) {
        this.innerCallback = innerCallback;
    }

    public void showInstl(Context context) {
    }

    /**
     * Reports a failure for the stored ration, so the listener can move on to another entry.
     */
    public void rotatePriAd(Context context, String key) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdFailed(context, this.adViewManagerReference.get(), this.ration, key);
            }
        }
    }

    /**
     * The key argument is not forwarded, because onAdRotated takes no key.
     */
    public void rotateDelayedAd(Context context, String key) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdRotated(context, this.adViewManagerReference.get(), this.ration);
            }
        }
    }

    /**
     * Same event as onAdDisplyed but uses the stored ration instead of a passed one.
     */
    public void reportImpression(Context context, String key) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdDisplayed(this.adViewManagerReference.get(), this.ration, key);
            }
        }
    }

    public void reportClick(Context context, String key) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdClick(this.adViewManagerReference.get(), this.ration, key);
            }
        }
    }

    /**
     * The context argument is not passed on; only the manager, ration and key reach the listener.
     */
    protected void onAdClosed(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdClosed(this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    protected void onAdClick(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdClick(this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    /**
     * The ads list is forwarded as given, without any copy or null check.
     */
    protected void onAdReturned(Context context, String key, AdRation2 ration, List ads) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdReturned(this.adViewManagerReference.get(), ration, key, ads);
            }
        }
    }

    protected void onAdRotated(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdRotated(context, this.adViewManagerReference.get(), ration);
            }
        }
    }

    protected void onAdReady(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdReady(this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    protected void onAdDisplyed(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdDisplayed(this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    /**
     * Unlike most forwarders here, this one also passes the context on to the listener.
     */
    protected void onAdRecieved(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdRecieved(context, this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    protected void onAdStartPlay(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdStartPlay(this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    /**
     * finish is a boxed Boolean passed on unchanged, so it may be null.
     */
    protected void onAdEndPlay(Context context, String key, AdRation2 ration, Boolean finish) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdEndPlay(this.adViewManagerReference.get(), ration, key, finish);
            }
        }
    }

    protected void onAdFailed(Context context, String key, AdRation2 ration) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdFailed(context, this.adViewManagerReference.get(), ration, key);
            }
        }
    }

    /**
     * The view group and both int codes are passed on unchanged.
     */
    protected void onAdSpreadNotifyCustom(Context context, String key, AdRation2 ration, ViewGroup adNotify_ViewGoup, int adNotifyEventType, int adNotifyActionType) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdSpreadNotifyCustom(this.adViewManagerReference.get(), ration, key, adNotify_ViewGoup, adNotifyEventType, adNotifyActionType);
            }
        }
    }

    /**
     * percent is forwarded with no range check.
     */
    protected void onAdStatusChange(Context context, String key, AdRation2 ration, int percent) {
        AdViewManager manager = this.adViewManagerReference.get();
        if (manager != null) {
            if (this.innerCallback != null) {
                this.innerCallback.onAdStatusChange(this.adViewManagerReference.get(), ration, key, percent);
            }
        }
    }

    public void setBannerStop(boolean bannerStop) {
        this.isStop = bannerStop;
    }

    public boolean isBannerStoped() {
        return isStop;
    }

    /**
     * Each call replaces the reference; a null manager makes get() return null, so every
     * forwarding method then does nothing.
     */
    protected void setParamters(AdViewManager adViewManager, AdRation2 ration) {
        this.adViewManagerReference = new SoftReference(adViewManager);
        this.ration = ration;
    }

}
