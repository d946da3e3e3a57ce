package com.welretia.cn.util.obj;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The config of one place key (e.g. "home_banner"): its rations, settings and the state of its
 * current request (active ration, rollover position, context, ad count).
 */
public class AdRation {
    private final String key;
    private final String suffix;
    private final List<AdRation2> ration = new ArrayList<AdRation2>();
    private final AdExtra extra;
    private final boolean hasAdFill;
    private Iterator rollovers;
    private AdRation2 activeRation;
    private WeakReference<Context> contextReference;
    private int adCount;

    public AdRation(String key, String suffix, List<AdRation2> rations, AdExtra extra, boolean hasAdFill) {
        this.key = key;
        this.suffix = suffix;
        this.ration.addAll(rations);
        this.extra = extra;
        this.hasAdFill = hasAdFill;
        this.rollovers = this.ration.iterator();
    }

    public String getKey() {
        return key;
    }

    public String getSuffix() {
        return suffix;
    }

    /** The rations in rollover order; the manager reorders this list in place. */
    public List<AdRation2> getRation() {
        return ration;
    }

    public AdExtra getExtra() {
        return extra;
    }

    public boolean isHasAdFill() {
        return hasAdFill;
    }

    public Iterator getRollovers() {
        return rollovers;
    }

    public void setRollovers(Iterator rollovers) {
        this.rollovers = rollovers;
    }

    public AdRation2 getActiveRation() {
        return activeRation;
    }

    public void setActiveRation(AdRation2 activeRation) {
        this.activeRation = activeRation;
    }

    public Context getContextReference() {
        return contextReference == null ? null : contextReference.get();
    }

    public void setContextReference(Context context) {
        this.contextReference = new WeakReference<Context>(context);
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }
}
