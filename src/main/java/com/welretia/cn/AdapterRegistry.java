package com.welretia.cn;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Maps a ration's adapterClassName ("<network type><suffix>", e.g. "998_banner") to the adapter
 * class built for it. Each adapter registers itself in its static load(AdapterRegistry) (and
 * loadOld), which this registry calls once for every class in ADAPTERS.
 */
public class AdapterRegistry {
    /** The adapters, one line each, e.g. com.welretia.cn.adapters.AdViewBIDAdapter.class, */
    private static final Class[] ADAPTERS = {
            com.welretia.cn.adapters.AdViewVideoAdapter.class,
            com.welretia.cn.screen.interstitial.adapters.AdFillAdapter.class,
            com.welretia.cn.screen.interstitial.adapters.AdViewBIDAdapter.class,
            com.welretia.cn.screen.interstitial.adapters.AdViewDirectAdapter.class,
            com.welretia.cn.screen.interstitial.adapters.AdViewExchangeAdapter.class,
            com.welretia.cn.natives.adapters.AdViewBIDAdapter.class,
            com.welretia.cn.screen.spreadscreen.adapters.AdFillSpreadAdapter.class,
            com.welretia.cn.screen.spreadscreen.adapters.AdViewBIDSpreadAdapter.class,
            com.welretia.cn.adapters.AdViewBIDAdapter.class,
            com.welretia.cn.adapters.AdViewExchangeAdapter.class,
    };

    private static AdapterRegistry instance;
    private final HashMap<String, Class> adapters = new HashMap<String, Class>();

    private AdapterRegistry() {
        for (Class adapter : ADAPTERS) {
            for (String name : new String[] { "load", "loadOld" }) {
                try {
                    Method load = adapter.getMethod(name, AdapterRegistry.class);
                    load.invoke(null, this);
                } catch (NoSuchMethodException e) {
                    // this adapter has no loadOld
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized AdapterRegistry getInstance() {
        if (instance == null) {
            instance = new AdapterRegistry();
        }
        return instance;
    }

    public synchronized void register(String key, Class adapterClass) {
        adapters.put(key, adapterClass);
    }

    public synchronized Class getAdapterClass(String key) {
        return adapters.get(key);
    }
}
