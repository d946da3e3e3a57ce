package com.welretia.cn.sub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;
import android.widget.RelativeLayout;

import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.cn.sub.obj.AdConfig;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.sub.web.listener.AdCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The base of every ad view: the ad's size, the request task, the two ad server protocols (BID:
 * a query-string POST answered with JSON; nusoap: an XML POST answered with XML), reports and
 * tracking, and the click paths. A subclass gets its results in handleMessage (what 0 = ad ready,
 * 1 = no ad / bad answer, 2 = no answer) and reports events to adListener.
 */
public abstract class AdBase extends RelativeLayout {
    /** How a splash ad is paid: by impression or by click. */
    public enum AdMode { CPM, CPC }

    public static String sdkId = null;
    public static int sdkType = 0;
    protected static AdMode adMode = AdMode.CPC;

    public AdData adData = null;
    public AdConfig adConfig = null;
    public AdBidCallback adListener = null;

    /** Size code read by calcAdSize: banner 0 (320x50), 2 (480x75), 3 (728x90), 5 (screen width x 50); 4 splash; 7 interstitial. */
    protected int adType = 0;
    protected int adWidth, adHeight;
    protected int screenWidth, screenHeight, screenOrientation;
    protected String bundleInfo = null;
    protected int html5Mode = 1;
    protected ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "adbase");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AdBase.this.handleMessage(msg);
        }
    };

    public AdBase(Context context) {
        super(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenOrientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        bundleInfo = context.getPackageName();
    }

    // ---- hooks ------------------------------------------------------------------------------

    /** The result of the request task, on the main thread. */
    protected abstract void handleMessage(Message msg);

    /** A click on the ad at (x, y) (-2, -2 when not from a touch); clickUrl null means the ad's own. */
    protected void onAdClick(MotionEvent event, int x, int y, String clickUrl) {
    }

    /** After a BID answer, for non-HTML ads: fetch what the ad shows and tell whether it can be shown. */
    protected boolean checkReady(Object adData) {
        return true;
    }

    /** After an answer: fetch the ad's extra resources (logos, icons). */
    protected boolean loadAdResources(Object adData) {
        return true;
    }

    // ---- what adapters call -----------------------------------------------------------------

    public void setAdCallback(AdBidCallback callback) {
        adListener = callback;
    }

    public void setHtml5Mode(int mode) {
        html5Mode = mode;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    // ---- size -------------------------------------------------------------------------------

    protected void calcAdSize() {
        float density = getResources().getDisplayMetrics().density;
        switch (adType) {
            case 2:
                adWidth = (int) (480 * density);
                adHeight = (int) (75 * density);
                break;
            case 3:
                adWidth = (int) (728 * density);
                adHeight = (int) (90 * density);
                break;
            case 4:
                adWidth = screenWidth;
                adHeight = screenHeight;
                break;
            case 5:
                adWidth = screenWidth;
                adHeight = (int) (50 * density);
                break;
            case 7:
                adWidth = (int) (300 * density);
                adHeight = (int) (250 * density);
                break;
            default:
                adWidth = (int) (320 * density);
                adHeight = (int) (50 * density);
                break;
        }
    }

    private static final String[][] COLOR_SCHEMES = {
            {"#ff6600", "#ffffff", "#dddddd", "#3a78c3", "#2a5a9a", "#1e4a80"},
            {"#ffcc00", "#ffffff", "#e0e0e0", "#43a047", "#2e7d32", "#1b5e20"},
            {"#ff4081", "#ffffff", "#eeeeee", "#6d4c41", "#4e342e", "#3e2723"},
            {"#00e5ff", "#ffffff", "#cccccc", "#8e24aa", "#6a1b9a", "#4a148c"},
            {"#ffeb3b", "#212121", "#424242", "#fbc02d", "#fff59d", "#f57f17"},
            {"#d50000", "#212121", "#616161", "#b0bec5", "#eceff1", "#78909c"}};

    /** One of six colour sets for text ads: keyword, title, subtitle, icon, parent, behave. */
    protected HashMap getColorScheme(int index) {
        String[] c = COLOR_SCHEMES[Math.abs(index) % COLOR_SCHEMES.length];
        HashMap map = new HashMap();
        map.put("keyword", c[0]);
        map.put("title", c[1]);
        map.put("subtitle", c[2]);
        map.put("icon", c[3]);
        map.put("parent", c[4]);
        map.put("behave", c[5]);
        return map;
    }

    // ---- requests ---------------------------------------------------------------------------

    /** BID endpoint for the network (997 fill, 998 bid, 996 exchange); the size code tells the ad kind. */
    protected String getRequestUrl(int network) {
        return AdUtils.getServerUrl(getContext()) + "/bid/" + network + "?sizeType=" + adType;
    }

    /** A signed BID request for appId with what every BID view sends: app, device, time and this view's ad size. */
    protected AdRequest newBidRequest(String appId) {
        Context context = getContext();
        AdRequest request = new AdRequest();
        request.setAppId(appId);
        request.setSystemType(AdUtils.getSystemType());
        request.setTestMode(Integer.valueOf(0));
        request.setSdkVersion(Integer.valueOf(AdUtils.VERSION));
        request.setAppName(AdUtils.getAppName(context));
        request.setPackageName(bundleInfo);
        request.setDeviceId(AdUtils.getDeviceId(context));
        request.setTime(String.valueOf(System.currentTimeMillis() / 1000L));
        request.setAdSize(adWidth + "x" + adHeight);
        request.setOrientation(Integer.valueOf(screenOrientation));
        request.setDeviceType(AdUtils.getDeviceType());
        request.setDeviceBrand(AdUtils.getDeviceBrand());
        request.setNetType(AdUtils.getNetworkType(context));
        request.setSource(Integer.valueOf(27));
        request.setAndroidId(AdUtils.getAndroidId(context));
        request.setOsVersion(AdUtils.getOsVersion());
        request.setAppVersionCode(AdUtils.getAppVersionCode(context));
        request.setUserAgent(AdUtils.getUserAgent(context));
        request.setSign(createSign(request));
        return request;
    }

    /** The request's signature (sent as its token): MD5 of app id, ad size and time. */
    protected static String createSign(AdRequest request) {
        return AdUtils.md5(request.getAppId() + request.getAdSize() + (request.getTime() == null ? "" : request.getTime()));
    }

    /** s as a query-string value (UTF-8, URL-encoded; null as "null"). */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** POSTs body (see AdUtils.postRequest); the answer, or null. */
    protected static String postRequest(String url, String body) {
        return AdUtils.postRequest(url, body);
    }

    private static void sendGet(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    AdUtils.logInfo("tracking failed: " + url + " " + e);
                }
            }
        }).start();
    }

    /** The nusoap ad request. */
    protected String buildRequestBody(AdRequest r) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><appId>" + r.getAppId() + "</appId><osType>" + r.getSy()
                + "</osType><platform>" + r.getPlatform() + "</platform><protocol>" + r.getProtocol() + "</protocol><adSize>"
                + r.getAdSize() + "</adSize><adSizeType>" + adType + "</adSizeType><style>" + r.getStyle() + "</style><adFormat>"
                + r.getAdFormat() + "</adFormat><adType>" + r.getAdType() + "</adType><sign>" + r.getToken() + "</sign><imei>"
                + r.getImei() + "</imei><screenSize>" + r.getRe() + "</screenSize><test>" + r.getTm() + "</test></request>";
    }

    /** The ad of a nusoap answer, or null. */
    protected AdData parseAd(String xml) {
        return AdData.fromNusoap(xml);
    }

    /** A nusoap report (to agent2): clk 1 for a click, imp 1 for an impression. */
    protected String buildRequestUrl(AdRequest r, AdData ad, int clk, int imp, int cnt) {
        return "appId=" + r.getAppId() + "&adId=" + (ad == null ? null : ad.getAdId()) + "&clk=" + clk + "&imp=" + imp
                + "&cnt=" + cnt + "&adSize=" + r.getAdSize() + "&sign=" + r.getToken() + "&time=" + System.currentTimeMillis() / 1000L;
    }

    /** Hands what and text to handleMessage on the main thread. */
    protected void notifyResult(int what, String text) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = text;
        resultHandler.sendMessage(msg);
    }

    /**
     * The request task. With a url and no report flag it asks the BID server (or replays a cached
     * answer), parses it into adData/adConfig, runs the hooks and ends in notifyResult; kind 4
     * (splash) answers are kept in sp_spread_info. With report true it only POSTs body to url.
     */
    public class AdRequestTask implements Runnable {
        private final String body, url, cached;
        private final int kind;
        private final boolean report;

        public AdRequestTask(String body, String url) {
            this(body, url, 0, null, false);
        }

        public AdRequestTask(String body, String url, int kind) {
            this(body, url, kind, null, false);
        }

        public AdRequestTask(String cached, int kind) {
            this(null, null, kind, cached, false);
        }

        public AdRequestTask(String body, String url, boolean report) {
            this(body, url, 0, null, report);
        }

        private AdRequestTask(String body, String url, int kind, String cached, boolean report) {
            this.body = body;
            this.url = url;
            this.kind = kind;
            this.cached = cached;
            this.report = report;
        }

        @Override
        public void run() {
            if (report) {
                postRequest(url, body);
                return;
            }
            String answer = cached != null ? cached : postRequest(url, body);
            if (answer == null) {
                adData = null;
                notifyResult(2, "RESULT IS NULL");
                return;
            }
            if (kind == 4 && cached == null) {
                getContext().getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE).edit()
                        .putString("sp_cacheData", answer).putLong("sp_cacheTime", System.currentTimeMillis() / 1000L).commit();
            }
            String error = parseBid(answer);
            if (error == null && adData.getType().intValue() != 4 && !checkReady(adData)) {
                error = "NO_IMAGE";
            }
            if (error != null) {
                adData = null;
                notifyResult(1, error);
                return;
            }
            loadAdResources(adData);
            notifyResult(0, "OK");
        }
    }

    /** BID answer: {"res":1,"mode":0,"ads":[{ad}]} or {"res":0,"mg":"NO_FILL"}; null when it holds an ad. */
    private String parseBid(String answer) {
        try {
            JSONObject o = new JSONObject(answer);
            JSONArray ads = o.optJSONArray("ads");
            if (o.optInt("res", 0) != 1 || ads == null || ads.length() == 0) {
                return o.optString("mg", "NO_FILL");
            }
            AdConfig config = new AdConfig();
            config.setMode(o.optInt("mode", 0));
            adConfig = config;
            adData = keepAds(ads);
            return null;
        } catch (Exception e) {
            return "BAD_ANSWER " + e;
        }
    }

    // ---- reports, tracking, clicks ------------------------------------------------------------

    /** Fires the ad's impression trackers; false when there is no ad. */
    protected static boolean reportShow(AdData ad, AdConfig config, AdRequest request) {
        if (ad == null) {
            return false;
        }
        for (String url : ad.getImpressionUrls()) {
            sendGet(url);
        }
        return true;
    }

    /** Fires the ad's click trackers with the touch points. */
    protected void trackClick(MotionEvent event, int x, int y, AdRequest request, AdData ad, AdConfig config) {
        if (ad == null) {
            return;
        }
        for (String url : ad.getClickTrackUrls()) {
            sendGet(buildClickUrl(url, "1", buildClickPoint(ad, getWidth(), getHeight(), true),
                    buildClickPoint(ad, getWidth(), getHeight(), false),
                    request == null ? null : request.getLatitude(), request == null ? null : request.getLongitude(),
                    request == null ? null : request.getUuid()));
        }
    }

    /** url with the click's type, touch points, location and device id added to its query. */
    protected String buildClickUrl(String url, String type, String down, String up, String lat, String lon, String uuid) {
        if (url == null) {
            return null;
        }
        try {
            return url + (url.indexOf('?') < 0 ? "?" : "&") + "ct=" + type + "&dp=" + URLEncoder.encode(String.valueOf(down), "UTF-8")
                    + "&up=" + URLEncoder.encode(String.valueOf(up), "UTF-8") + "&lat=" + lat + "&lon=" + lon + "&ud=" + uuid;
        } catch (Exception e) {
            return url;
        }
    }

    /** The touch-down (or touch-up) point as "x,y", in thousandths of width x height when known. */
    protected String buildClickPoint(AdData ad, int width, int height, boolean down) {
        int x = (down ? ad.getDownX() : ad.getUpX()).intValue();
        int y = (down ? ad.getDownY() : ad.getUpY()).intValue();
        if (width > 0 && height > 0 && x >= 0 && y >= 0) {
            x = x * 1000 / width;
            y = y * 1000 / height;
        }
        return x + "," + y;
    }

    protected boolean isClickable(AdData ad) {
        return ad != null && (!TextUtils.isEmpty(ad.getClickUrl()) || ad.getType().intValue() == 4);
    }

    /** A URL from the creative: opened through the download page in mode 1, else taken as a click. */
    protected void openAdUrl(String url, AdData ad, AdRequest request, AdConfig config) {
        if (config != null && config.getMode() == 1) {
            openDownloadPage(getContext(), ad, url, true);
        } else {
            onAdClick(null, -2, -2, url);
        }
    }

    /** mraid://open?url=.., mraid://call?number=.., mraid://close from an HTML creative. */
    protected void handleMraid(String url, AdCallback callback) {
        Uri uri = Uri.parse(url);
        String command = uri.getHost();
        try {
            if ("open".equals(command)) {
                callback.openUrl(URLDecoder.decode(uri.getQueryParameter("url"), "UTF-8"));
            } else if ("call".equals(command)) {
                callback.dialNumber("tel:" + uri.getQueryParameter("number"));
            } else if ("close".equals(command) && adListener != null) {
                adListener.onAdClose(this);
            }
        } catch (Exception e) {
            AdUtils.logInfo("mraid " + url + " " + e);
        }
    }

    /** Serves an image the views already downloaded (sp_bitmap_local) to the creative's page. */
    protected WebResourceResponse buildResponse(String url, AdData ad, AdRequest request) {
        String path = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE).getString(url, null);
        try {
            if (path != null && new File(path).isFile()) {
                InputStream in = new FileInputStream(path);
                return new WebResourceResponse(path.endsWith(".png") ? "image/png" : "image/jpeg", null, in);
            }
        } catch (Exception e) {
            AdUtils.logInfo("local image " + path + " " + e);
        }
        return null;
    }

    /** The normal click: the landing page (url, or the ad's click url) in a browser; downloads go to DownloadService. */
    protected void openAd(Context context, AdData ad, String url) {
        String target = TextUtils.isEmpty(url) ? (ad == null ? null : ad.getClickUrl()) : url;
        if (TextUtils.isEmpty(target)) {
            return;
        }
        if (ad != null && ad.getActionType().intValue() == 2) {
            startDownload(context, target);
        } else {
            AdUtils.openUrl(context, target);
        }
    }

    /** The mode-1 click: downloads go to DownloadService, pages to the SDK's web view activity. */
    public void openDownloadPage(Context context, AdData ad, String url, boolean newTask) {
        String target = TextUtils.isEmpty(url) ? (ad == null ? null : ad.getClickUrl()) : url;
        if (TextUtils.isEmpty(target)) {
            return;
        }
        if ((ad != null && ad.getActionType().intValue() == 2) || target.endsWith(".apk")) {
            startDownload(context, target);
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), "com.welretia.cn.sub.video.AdviewWebView"));
        intent.putExtra("adview_url", target);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void startDownload(Context context, String url) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), "com.welretia.cn.DownloadService"));
        intent.putExtra("url", url);
        context.startService(intent);
    }

    // ---- splash helpers ---------------------------------------------------------------------

    /** The text the splash shows in its title bar (the ad's title), "" without one. */
    protected static String pickTitle(AdData ad) {
        return ad == null || ad.getAdTitle() == null ? "" : ad.getAdTitle();
    }

    /** The splash layout type to build; the server's choice as it stands. */
    protected int resolveLayout(int layoutType, int height, int hasTitle) {
        return layoutType;
    }

    // ---- answers with several ads (the native loader) ------------------------------------------

    /** Every ad of the last BID answer, in the answer's order; adData is the first. */
    protected final List<AdData> adList = new ArrayList<AdData>();

    private AdData keepAds(JSONArray ads) throws Exception {
        adList.clear();
        for (int i = 0; i < ads.length(); i++) {
            adList.add(AdData.fromBid(ads.getJSONObject(i)));
        }
        return adList.get(0);
    }
}
