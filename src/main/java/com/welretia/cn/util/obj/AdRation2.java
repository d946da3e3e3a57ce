package com.welretia.cn.util.obj;

/**
 * One network entry of a place's config. AdConfigLoader fills every field.
 * The place key (baseKey + suffix, e.g. "home_banner") is fullKey; adKey, key and placeKey hold it
 * too. The network's own id for the ad is adId; placementId and appKey hold it too. key2 is the
 * network's second key (the nusoap host for 996, 28 and 995).
 */
public class AdRation2 {
    public int type;
    public int weight;
    public String name;
    /** The AdapterRegistry key: type + suffix, e.g. "998_banner". */
    public String adapterClassName;
    public String baseKey;
    public String fullKey;
    public String adKey;
    public String key;
    public String placeKey;
    public String adId;
    public String placementId;
    public String appKey;
    public String key2;
    public String logo;
    public String trackingId;
}
