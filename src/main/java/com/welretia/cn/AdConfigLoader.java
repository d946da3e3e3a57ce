package com.welretia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.welretia.cn.interfaces.ConfigListener;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdExtra;
import com.welretia.cn.util.obj.AdRation;
import com.welretia.cn.util.obj.AdRation2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Loads the place-key configs from the ad server named by the host's meta-data
 * WELRETIA_ADVIEW_SERVER (GET /adview/config), keeps them in SharedPreferences, and sends every
 * report (GET /adview/report) and tracking hit (GET /adview/tracking). All of it runs on the one
 * scheduler the managers share, so a request queued after fetchConfigs finds its config loaded.
 */
public class AdConfigLoader {
    private static final String SERVER_META = "WELRETIA_ADVIEW_SERVER";
    private static final String PREFS = "welretia_ad_configs";
    private static AdConfigLoader instance;

    private final Context context;
    private ScheduledExecutorService scheduler;
    /** Place key -> the ad id of its ad-fill entry, for places whose config has one. */
    private final HashMap<String, String> adFillIds = new HashMap<String, String>();

    private AdConfigLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdConfigLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigLoader(context);
        }
        return instance;
    }

    /** A live single-thread scheduler; a new one once the last was shut down. */
    public synchronized ScheduledExecutorService getScheduler() {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler;
    }

    /**
     * Loads the config of each key + suffix. Unless forceFromInternet, configs kept from an earlier
     * load are used when every key has one; otherwise they come from the server and are kept.
     */
    public void fetchConfigs(final String[] keys, final String suffix, final boolean forceFromInternet, final ConfigListener listener) {
        getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                try {
                    if (!forceFromInternet) {
                        List<AdRation> cached = new ArrayList<AdRation>();
                        for (String key : keys) {
                            String json = prefs.getString(key + suffix, null);
                            if (json != null) {
                                cached.add(parse(new JSONObject(json), suffix));
                            }
                        }
                        if (cached.size() == keys.length) {
                            listener.onLoadedFromCache(cached);
                            return;
                        }
                    }
                    StringBuilder names = new StringBuilder();
                    for (String key : keys) {
                        names.append(names.length() == 0 ? "" : ",").append(key);
                    }
                    JSONArray configs = new JSONArray(get("/adview/config?keys=" + encode(names.toString()) + "&suffix=" + encode(suffix)));
                    List<AdRation> loaded = new ArrayList<AdRation>();
                    SharedPreferences.Editor editor = prefs.edit();
                    for (int i = 0; i < configs.length(); i++) {
                        JSONObject config = configs.getJSONObject(i);
                        loaded.add(parse(config, suffix));
                        editor.putString(config.getString("key") + suffix, config.toString());
                    }
                    editor.apply();
                    listener.onLoadedFromInternet(loaded);
                } catch (Exception e) {
                    listener.onLoadFailed(String.valueOf(e));
                }
            }
        });
    }

    /** Reports an event ("req", "sreq", "freq", "show", "click") of a ration to the server. */
    public void reportEvent(final String suffix, final String eventType, final AdRation2 ration) {
        send("/adview/report?event=" + encode(eventType) + "&suffix=" + encode(suffix) + "&key=" + encode(ration.baseKey)
                + "&type=" + ration.type + "&name=" + encode(ration.name) + "&adId=" + encode(ration.adId));
    }

    /** Tells the server which ration a request picked. */
    public void sendTracking(String trackingId, AdRation2 ration) {
        send("/adview/tracking?id=" + encode(trackingId) + "&key=" + encode(ration.fullKey) + "&type=" + ration.type);
    }

    /** The ad-fill (type 997) entry of a place whose config names one. */
    public AdRation2 createAdFill(String fullKey, String suffix) {
        AdRation2 ration = new AdRation2();
        ration.type = 997;
        ration.name = "adfill";
        ration.adId = ration.placementId = ration.appKey = adFillIds.get(fullKey);
        setKeys(ration, fullKey.substring(0, fullKey.length() - suffix.length()), suffix);
        return ration;
    }

    /**
     * One place's config: {"key", "refreshInterval", "background": [r,g,b], "text": [r,g,b],
     * "adFill": ad id (optional), "rations": [{"type", "weight", "name", "key", "key2", "logo",
     * "trackingId"}]}; the ration's "key" is the network's ad id.
     */
    private AdRation parse(JSONObject config, String suffix) throws Exception {
        String key = config.getString("key");
        AdExtra extra = new AdExtra();
        extra.refreshInterval = config.optInt("refreshInterval", 30);
        JSONArray bg = config.optJSONArray("background");
        if (bg != null) {
            extra.backgroundRed = bg.getInt(0);
            extra.backgroundGreen = bg.getInt(1);
            extra.backgroundBlue = bg.getInt(2);
        }
        JSONArray text = config.optJSONArray("text");
        if (text != null) {
            extra.textRed = extra.foregroundRed = text.getInt(0);
            extra.textGreen = extra.foregroundGreen = text.getInt(1);
            extra.textBlue = extra.foregroundBlue = text.getInt(2);
        }
        List<AdRation2> rations = new ArrayList<AdRation2>();
        JSONArray list = config.getJSONArray("rations");
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            AdRation2 ration = new AdRation2();
            ration.type = r.getInt("type");
            ration.weight = r.optInt("weight");
            ration.name = r.optString("name", null);
            ration.adId = ration.placementId = ration.appKey = r.optString("key", null);
            ration.key2 = r.optString("key2", null);
            ration.logo = r.optString("logo", null);
            ration.trackingId = r.optString("trackingId", null);
            setKeys(ration, key, suffix);
            rations.add(ration);
        }
        String adFill = config.optString("adFill", null);
        if (adFill != null) {
            adFillIds.put(key + suffix, adFill);
        }
        return new AdRation(key + suffix, suffix, rations, extra, adFill != null);
    }

    private static void setKeys(AdRation2 ration, String baseKey, String suffix) {
        ration.adapterClassName = ration.type + suffix;
        ration.baseKey = baseKey;
        ration.fullKey = ration.adKey = ration.key = ration.placeKey = baseKey + suffix;
    }

    private void send(final String pathAndQuery) {
        getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    get(pathAndQuery);
                } catch (Exception e) {
                    AdViewUtil.logWarn("report failed: " + pathAndQuery, e);
                }
            }
        });
    }

    private String get(String pathAndQuery) throws Exception {
        String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(SERVER_META);
        HttpURLConnection conn = (HttpURLConnection) new URL(server + pathAndQuery).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
