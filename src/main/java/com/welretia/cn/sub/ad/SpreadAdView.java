/*
 * Shows a full-screen splash ad. The constructor builds a device and app request, then hands
 * either a fresh query string or a response cached less than five seconds ago to a task on the
 * scheduler, and places a placeholder layout into the host container. Load results reach
 * handleMessage, which sends image and HTML ads to ImageLoadTask on the scheduler. That task
 * decodes and sizes the creative and posts a numbered message to AdHandler on the main looper.
 * AdHandler rebuilds the layout, runs the skip countdown and drives the delay, display and
 * auto-close timers through messages 3, 8 and 2, telling the listener at each stage, while
 * touches, web callbacks and requestClose feed back into the same handler.
 */
package com.welretia.cn.sub.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.sub.web.AdHtmlRenderer;
import com.welretia.cn.sub.web.listener.AdCallback;
import com.welretia.cn.sub.web.listener.AdListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * 开屏广告
 */
public class SpreadAdView extends AdBase implements View.OnTouchListener, AdListener, AdCallback {
    /**
     * Decoded creatives keyed by the ad's cache key. ImageLoadTask puts bitmaps here and AdHandler
     * message 1 reads them back under the same key. It stays null when the support-library check
     * in the constructor returns early.
     */
    private LruCache bitmapCache = null;
    private AdRequest requestInfo = null;
    private String key = null;
    /**
     * Splash variant given by the caller. It picks the request URL and maps to the request's
     * spread type: 997 to 0, 998 to 1, 996 to 2.
     */
    private int adType = 998;
    /**
     * Screen density from AdUtils, replaced in the constructor. The HTML branch of ImageLoadTask
     * multiplies the ad's width and height by it.
     */
    private double density = 1.5;
    private RelativeLayout parentLayout = null;
    private com.welretia.cn.sub.util.SpreadAdView adLayout = null;
    /**
     * Tap region in pixels of the displayed ad, produced by scaleRect. While it is null, onTouch
     * ignores every tap, title bar taps included.
     */
    private Rect clickArea = null;
    /**
     * Read by showCountdown, layoutAd and updateLabels. Values 1 and 2 start the numbered or plain
     * skip label and let message 8 show it. Value 3 starts the custom-callback countdown instead.
     * Any other value starts no countdown.
     */
    private int spreadNotifyType = 0;
    /**
     * Logo set by the host. updateLabels reapplies it after each layout rebuild, and it also
     * decides whether the logo and title views are hidden.
     */
    private String logoUri;
    /**
     * Local file paths filled by loadAdResources from the ad's logo and icon URLs, then passed to
     * buildLayout by layoutAd.
     */
    private String logoPath;
    private String brandLogoPath;
    private int logoResId;
    /**
     * Holds the last response time ("sp_cacheTime", in seconds) and body ("sp_cacheData") that the
     * constructor checks before making a request.
     */
    private SharedPreferences spreadPrefs = null;


    /**
     * The handler holds this view only through a SoftReference, and every delayed timer message is
     * posted to it.
     */
    private AdHandler handler = new AdHandler(this);

    /**
     * The context must be an Activity, because density and request fields cast it, and container
     * must be a ViewGroup because the placeholder layout is added to it directly.
     */
    public SpreadAdView(Context context, String key, View container, int type) {
        super(context);

        // The base class's ad type is set to 4, the same value sent as the request's ad type. The
        // field of the same name in this class keeps the caller's variant.
        super.adType = 4;
        calcAdSize();
        this.key = key;

        adType = type;

        density = AdUtils.getDensity((Activity) this.getContext());

        String url = getRequestUrl(adType);

        int[] s = AdUtils.getScreenSize(this.getContext(), false);
        long time = System.currentTimeMillis() / 1000;
        String[] location = AdUtils.getLocation(this.getContext());

        this.requestInfo = new AdRequest();
        this.requestInfo.setAppId(this.key);
        this.requestInfo.setSystemType(Integer.valueOf(1));

        this.requestInfo.setAdType(Integer.valueOf(4));
        this.requestInfo.setDeviceType(Integer.valueOf(0));
        this.requestInfo.setTestMode(Integer.valueOf(0));
        this.requestInfo.setSdkVersion(Integer.valueOf(AdUtils.VERSION));
        this.requestInfo.setAppName(AdUtils.getAppName(this.getContext()));
        this.requestInfo.setPackageName(this.getContext().getPackageName());
        this.requestInfo.setImei(AdUtils.getImei(this.getContext()));
        this.requestInfo.setDeviceId(AdUtils.getDeviceId(this.getContext()));
        this.requestInfo.setTime(String.valueOf(time));
        // Any type other than 997, 998 or 996 leaves the spread type unset on the request.
        if (type == 997)
            this.requestInfo.setSpreadType(Integer.valueOf(0));
        else if (type == 998)
            this.requestInfo.setSpreadType(Integer.valueOf(1));
        else if (type == 996)
            this.requestInfo.setSpreadType(Integer.valueOf(2));
        this.requestInfo.setDeviceModel(AdUtils.getDeviceModel());
        this.requestInfo.setDeviceBrand(AdUtils.getDeviceBrand());
        this.requestInfo.setSource(Integer.valueOf(27));
        this.requestInfo.setNetType(AdUtils.getNetworkType(this.getContext()));
        this.requestInfo.setCarrier(Integer.valueOf(AdUtils.getCarrier(this.getContext())));
        if (location != null) {
            // The coordinates are encoded once here with the platform default charset, and the
            // query builder below appends them without encoding them again.
            this.requestInfo.setLatitude(URLEncoder.encode(location[0]));
            this.requestInfo.setLongitude(URLEncoder.encode(location[1]));
        } else {
            // Without a location the request carries empty latitude and longitude, so the query
            // shows "lat=&lon=".
            this.requestInfo.setLatitude("");
            this.requestInfo.setLongitude("");
        }
        this.requestInfo.setDpi(Integer.valueOf(0));
        this.requestInfo.setAdWidth(adWidth);
        this.requestInfo.setAdHeight(adHeight);
        // The ad size is the full width by three quarters of the height, with integer steps. A
        // 1080x1920 screen gives "1080x1440".
        this.requestInfo.setAdSize(s[0] + "x" + (s[1] / 4 * 3));
        // The sign is computed at this point, so every value set below it (screen size, cell ids,
        // Android id, OS version, the later system type, device type and dpi) is not yet on the
        // request when createSign reads it.
        this.requestInfo.setSign(AdBase.createSign(requestInfo));
        this.requestInfo.setScreenSize(s[0] + "x" + s[1]);

        int[] cid = AdUtils.getCellLocation(this.getContext());
        // Cell ids are set only when AdUtils returns a location. Otherwise lac and cid keep
        // whatever the request starts with.
        if (cid != null) {
            this.requestInfo.setLac("" + cid[0]);
            this.requestInfo.setCid("" + cid[1]);
        }
        this.requestInfo.setAndroidId(AdUtils.getAndroidId(this.getContext()));
        this.requestInfo.setBundleInfo(bundleInfo);
        this.requestInfo.setOsVersion(AdUtils.getOsVersion() == null ? "" : AdUtils.getOsVersion());
        this.requestInfo.setDensity(Double.valueOf(AdUtils.getDensity((Activity) this.getContext())));
        this.requestInfo.setOrientation(Integer.valueOf(screenOrientation));
        // These overwrite the system type 1, device type 0 and dpi 0 set earlier, so the request
        // carries the later values.
        this.requestInfo.setSystemType(AdUtils.getSystemType());
        this.requestInfo.setDeviceType(AdUtils.getDeviceType());
        this.requestInfo.setDpi(AdUtils.getDpi(this.getContext()));

        // parentLayout is the root that every later findViewById(700xx) search runs in.
        this.parentLayout = new RelativeLayout(context);
        // The first buildLayout call uses zero sizes and empty logo paths, so the container only
        // gets a placeholder. AdHandler.layoutAd rebuilds into the same parentLayout once the
        // creative's size is known.
        this.adLayout = new com.welretia.cn.sub.util.SpreadAdView(this.getContext());
        ((ViewGroup) container).addView(this.adLayout.buildLayout(this.parentLayout, this.getContext(), 0, 0, 0, 0, true, 0, "", "", this, this));

        // AdHandler case 0 posts message 3 after 3000 ms as a fallback timer. This call comes
        // before the support-library check, so the timer runs even when the constructor returns
        // early.
        this.handler.sendEmptyMessage(0);


        try {
            // Both support classes must load: LruCache for bitmapCache and NotificationCompat,
            // which the check also requires.
            if (Class.forName("android.support.v4.util.LruCache") != null) {
                Class.forName("android.support.v4.app.NotificationCompat");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this.getContext(), "请添加最新版的android-support-v4 或 v13.jar", Toast.LENGTH_SHORT).show();
            // Returning here leaves bitmapCache and spreadPrefs null and sends no request. Only
            // the fallback timer from message 0 is running.
            return;
        }


        // The cache budget is a quarter of the VM's maximum heap, cut to an int.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        this.bitmapCache = new BitmapLruCache(this, maxMemory / 4);

        this.spreadPrefs = this.getContext().getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE);

        // When nothing is stored the time is 0, so the gap below is large and a fresh request is
        // always made.
        long cacheTime = this.spreadPrefs.getLong("sp_cacheTime", 0);

        long currentTime = System.currentTimeMillis() / 1000;
        // the cached response is reused only within a few seconds of being stored
        if (currentTime - cacheTime > 5L) {
            AdRequest request = this.requestInfo;
            // Only app name, app id, device brand, user agent and OS version go through encode.
            // Every other value is appended as it is, and latitude and longitude were already
            // encoded. The request goes to url, with 4 passed as the last argument.
            scheduler.execute(new AdRequestTask(
                    "bi=" + request.getBi() +
                            "&an=" + encode(request.getAppName()) +
                            "&aid=" + encode(request.getAppId()) +
                            "&sv=" + request.getSv() +
                            "&cv=" + request.getCv() +
                            "&sy=" + request.getSy() +
                            "&st=" + request.getSt() +
                            "&as=" + request.getAdSize() +
                            "&ac=" + request.getAc() +
                            "&tm=" + request.getTm() +
                            "&se=" + request.getSe() +
                            "&ti=" + request.getTime() +
                            "&ud=" + request.getUuid() +
                            "&to=" + request.getToken() +
                            "&ro=" + request.getRo() +
                            "&re=" + request.getRe() +
                            "&dt=" + request.getDt() +
                            "&db=" + encode(request.getDb()) +
                            "&lat=" + request.getLatitude() +
                            "&lon=" + request.getLongitude() +
                            "&nt=" + request.getNetType() +
                            "&src=" + request.getSrc() +
                            "&du=" + request.getDu() +
                            "&gd=" + request.getGd() +
                            "&ua=" + encode(request.getUserAgent()) +
                            "&andid=" + request.getAndroidId() +
                            "&html5=" + request.getHtml5() +
                            "&deny=" + request.getDeny() +
                            "&blac=" + request.getBlac() +
                            "&cid=" + request.getCid() +
                            "&ov=" + encode(request.getOv()) +
                            "&mc=" + request.getMac() +
                            "&av=" + request.getAv(), url, 4));
        } else {
            // The cached body is replayed without a URL. For example, a body stored at second 1000
            // and read at second 1004 is reused, while one read at second 1006 is not.
            this.scheduler.execute(new AdRequestTask(this.spreadPrefs.getString("sp_cacheData", null), 4));
        }
    }

    /**
     * clickArea is given in thousandths of the ad. With an ad of 1080x900, (0,500,1000,1000)
     * becomes (0,450,1080,900). Each multiplication happens before the division, so integer
     * results round down. A null on either side gives null, which turns tapping off.
     */
    private static Rect scaleRect(Rect adSize, Rect clickArea) {
        if (adSize == null || clickArea == null)
            return null;
        return new Rect(adSize.right * clickArea.left / 1000, adSize.bottom * clickArea.top / 1000, adSize.right * clickArea.right / 1000, adSize.bottom * clickArea.bottom / 1000);
    }

    /**
     * Returns a bitmap for src, or null when src is null, decoding fails or anything throws.
     * Downloaded files are reused across runs through a URL-to-path map kept in "sp_bitmap_local".
     */
    private Bitmap loadBitmap(String src, boolean keepRatio) {
        try {
            int[] s = AdUtils.getScreenSize(this.getContext(), true);
            Bitmap bitmap = null;
            if (src == null)
                return bitmap;
            int w = s[0];

            SharedPreferences pref = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
            String bitmapSrc = pref.getString(src, null);

            // A new download happens when src has no stored path or the stored file has been
            // deleted.
            if (bitmapSrc == null || !new File(bitmapSrc).exists()) {
                String filePath = (String) AdUtils.downloadFile(this.getContext(), src, 1);
                bitmap = BitmapFactory.decodeFile(filePath);
                // The path is stored only after a successful decode, so a broken download is
                // fetched again next time.
                if (bitmap != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(src, filePath);
                    editor.commit();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(bitmapSrc);
            }

            if (bitmap == null) {
                AdUtils.logInfo("CREATE_BITMAP_FAILED");
            } else {
                if (keepRatio) {
                    int oldW = bitmap.getWidth();
                    int oldH = bitmap.getHeight();

                    // ratioH works out to ratioW, so the image is scaled evenly to the screen
                    // width. For example, 540x450 on a 1080-wide screen gives 2.0 and a result of
                    // 1080x900.
                    float ratioW = w * 1.0f / oldW;
                    float ratioH = ratioW * oldH / oldH;

                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.postScale(ratioW, ratioH);

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldW, oldH, matrix, true);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the logo ImageView (id 70002) in parentLayout, or null before a layout holding it has
     * been built.
     */
    private ImageView getLogoView() {
        View logoImage = this.parentLayout.findViewById(70002);
        if (logoImage == null)
            return null;
        return (ImageView) logoImage;
    }

    /**
     * adMode is static, so this sets the mode for every instance. In CPM mode the display is
     * reported from message 3, after the delay. In any other mode it is reported as soon as the ad
     * is laid out and visible.
     */
    public static void setAdMode(AdMode mode) {
        adMode = mode;
    }

    public final RelativeLayout getParentLayout() {
        return this.parentLayout;
    }

    /**
     * Receives load results from the base class. Types 2, 4 and 5 go to ImageLoadTask, and any
     * other type fails with code 1, which AdHandler reports as "failed1". Replies are posted to
     * AdHandler, not back to this method.
     */
    @Override
    protected final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                int displayType = adData.getType();
                if (displayType == 2 || displayType == 4 || displayType == 5) {
                    this.scheduler.execute(new ImageLoadTask(adData.getCacheKey()));
                } else {
                    Message fMsg = new Message();
                    fMsg.what = -1;
                    fMsg.obj = this;
                    fMsg.arg1 = 1;
                    this.handler.sendMessage(fMsg);
                }
                break;
            case 1:
            case 2:
                // Code 3 reaches the listener as "failed3".
                int errorType = 3;
                try {
                    if (msg.obj == null) {
                        msg.obj = "";
                    }
                } catch (Exception e) {
                } finally {
                    // this view does not parse the response, so it always reports a failure
                    Message fMsg = new Message();
                    fMsg.what = -1;
                    fMsg.obj = this;
                    fMsg.arg1 = errorType;
                    this.handler.sendMessage(fMsg);
                }
                break;
        }
    }

    /**
     * Tracks and opens the click, then handles follow-ups by click type. Type 1 posts message 7 to
     * report the display. Any type other than 2 removes the pending delay and close timers, so the
     * splash stays on screen instead of closing itself.
     */
    @Override
    protected final void onAdClick(MotionEvent event, int x, int y, String clickUrl) {
        trackClick(event, x, y, this.requestInfo, adData, adConfig);
        openAd(getContext(), adData, clickUrl);
        if (this.adData.getClickType().intValue() == 1) {
            Message msg = new Message();
            msg.what = 7;
            msg.obj = this;
            handler.sendMessage(msg);
        }
        if (this.adListener != null) {
            this.adListener.onAdClicked(this);
        }
        if (this.adData.getClickType().intValue() != 2) {
            this.handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(2);
        }
    }

    /**
     * Both JS callbacks route to openAdUrl with the same ad, request and config state.
     */
    @Override
    public final void openUrl(String command) {
        this.openAdUrl(command, adData, requestInfo, adConfig);
    }

    @Override
    public final void openClickUrl(String res) {
        this.openAdUrl(res, adData, requestInfo, adConfig);
    }

    @Override
    public final void openLink(String url) {
        AdUtils.openUrl(this.getContext(), url);
    }

    /**
     * The string is parsed as a URI exactly as received. No scheme is added, and ACTION_DIAL opens
     * the dialer without placing the call.
     */
    @Override
    public final void dialNumber(String phone) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phone));

        this.getContext().startActivity(intent);
    }

    /**
     * Ready when a type 2 ad has a non-blank single image URL. Otherwise, for any type, the comma
     * list of image URLs must be non-blank.
     */
    @Override
    protected final boolean checkReady(Object data) {
        if (adData.getType().intValue() == 2 && adData.getImageUrl() != null && !adData.getImageUrl().trim().equals(""))
            return true;
        return adData.getImageUrls() != null && !adData.getImageUrls().trim().equals("");
    }

    @Override
    public final WebResourceResponse interceptRequest(String url) {
        return buildResponse(url, adData, requestInfo);
    }

    /**
     * Runs on the scheduler thread. It loads or measures the creative, sets the display size on
     * adData and requestInfo, scales clickArea, and posts 1 (image), 4 (HTML) or -1 (failure) to
     * AdHandler.
     */
    class ImageLoadTask implements Runnable {
        private SpreadAdView owner = SpreadAdView.this;
        private String key = null;

        public ImageLoadTask(String imgStr) {
            key = imgStr;
        }

        @Override
        public final void run() {
            // The default label comes before case 4, but Java still sends type 4 to case 4.
            // Default handles type 5 and any other value.
            int displayType = owner.adData.getType();
            String src;
            Message fMsg;
            Rect adSize = new Rect();
            switch (displayType) {
                case 2:
                    src = owner.adData.getImageUrl();
                    Bitmap bitmap = null;

                    // The card image is decoded at its own size, and the layout size comes from
                    // the screen instead.
                    boolean keepRatio = false;

                    int[] s = AdUtils.getScreenSize(owner.getContext(), true);
                    fMsg = new Message();
                    if (src != null)
                        bitmap = owner.loadBitmap(src, keepRatio);

                    // On a 1080-wide screen the card ad is given 1080x900 (five sixths of the
                    // width), whatever the size of the bitmap.
                    if (bitmap != null) {
                        owner.bitmapCache.put(key, bitmap);
                        if (keepRatio)
                            adSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        else
                            adSize = new Rect(0, 0, s[0], 5 * s[0] / 6);

                        // adWidth and adHeight come from the bitmap, while the request and display
                        // sizes below use the screen-based card size.
                        owner.adWidth = bitmap.getWidth();
                        owner.adHeight = bitmap.getHeight();

                        if (keepRatio) {
                            owner.requestInfo.setAdWidth(owner.adWidth);
                            owner.requestInfo.setAdHeight(owner.adHeight);
                            owner.adData.setDisplayWidth(Integer.valueOf(owner.adWidth));
                            owner.adData.setDisplayHeight(Integer.valueOf(owner.adHeight));
                        } else {
                            owner.requestInfo.setAdWidth(s[0]);
                            owner.requestInfo.setAdHeight(5 * s[0] / 6);
                            owner.adData.setDisplayWidth(Integer.valueOf(s[0]));
                            owner.adData.setDisplayHeight(Integer.valueOf(5 * s[0] / 6));
                        }

                        try {
                            if (owner.adData.getClickArea() != null) {
                                // The click area text looks like "(0,500,1000,1000)". Brackets are
                                // stripped and it is split on commas, and it is used only with
                                // exactly four parts. A part that is not a number clears
                                // clickArea. If no area text is sent, the previous clickArea is
                                // kept.
                                String[] rect = owner.adData.getClickArea().replace("(", "").replace(")", "").split(",");
                                if (rect.length == 4) {
                                    owner.clickArea = AdUtils.createRect(Integer.valueOf(rect[0].trim()), Integer.valueOf(rect[1].trim()), Integer.valueOf(rect[2].trim()), Integer.valueOf(rect[3].trim()));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.clickArea = null;
                        }
                        owner.clickArea = scaleRect(adSize, owner.clickArea);
                        fMsg.what = 1;
                        fMsg.obj = owner;
                    } else {
                        // Reaches the listener as "failed2".
                        fMsg.what = -1;
                        fMsg.obj = owner;
                        fMsg.arg1 = 2;
                    }
                    owner.handler.sendMessage(fMsg);
                    break;
                default:
                    src = owner.adData.getImageUrls();
                    // Only the first URL of the comma list is shown. "a.jpg,b.jpg" loads a.jpg.
                    src = src.split(",")[0];
                    Bitmap bitmap1 = null;

                    // The bitmap is scaled to the screen width, and its scaled size becomes both
                    // the layout size and the click area base.
                    boolean scaleBitmap = true;

                    int[] ss = AdUtils.getScreenSize(owner.getContext(), true);
                    fMsg = new Message();
                    if (src != null)
                        bitmap1 = owner.loadBitmap(src, scaleBitmap);

                    if (bitmap1 != null) {
                        owner.bitmapCache.put(key, bitmap1);
                        if (scaleBitmap)
                            adSize = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                        else
                            adSize = new Rect(0, 0, ss[0], 5 * ss[0] / 6);

                        owner.adWidth = bitmap1.getWidth();
                        owner.adHeight = bitmap1.getHeight();

                        if (scaleBitmap) {
                            owner.requestInfo.setAdWidth(owner.adWidth);
                            owner.requestInfo.setAdHeight(owner.adHeight);
                            owner.adData.setDisplayWidth(Integer.valueOf(owner.adWidth));
                            owner.adData.setDisplayHeight(Integer.valueOf(owner.adHeight));
                        } else {
                            owner.requestInfo.setAdWidth(ss[0]);
                            owner.requestInfo.setAdHeight(5 * ss[0] / 6);
                            owner.adData.setDisplayWidth(Integer.valueOf(ss[0]));
                            owner.adData.setDisplayHeight(Integer.valueOf(5 * ss[0] / 6));
                        }

                        try {
                            if (owner.adData.getClickArea() != null) {
                                String[] rect = owner.adData.getClickArea().replace("(", "").replace(")", "").split(",");
                                if (rect.length == 4) {
                                    owner.clickArea = AdUtils.createRect(Integer.valueOf(rect[0].trim()), Integer.valueOf(rect[1].trim()), Integer.valueOf(rect[2].trim()), Integer.valueOf(rect[3].trim()));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.clickArea = null;
                        }
                        owner.clickArea = scaleRect(adSize, owner.clickArea);
                        fMsg.what = 1;
                        fMsg.obj = owner;
                    } else {
                        fMsg.what = -1;
                        fMsg.obj = owner;
                        fMsg.arg1 = 2;
                    }
                    owner.handler.sendMessage(fMsg);
                    break;
                case 4:
                    src = owner.adData.getHtml();
                    fMsg = new Message();
                    if (src != null && src.length() > 0) {
                        try {
                            // The HTML size is given in dp and converted here. For example, 320x50
                            // at density 3.0 gives 960x150 pixels.
                            Double height = owner.adData.getHeight().intValue() * owner.density;
                            Double width = owner.adData.getWidth().intValue() * owner.density;

                            owner.adWidth = width.intValue();
                            owner.adHeight = height.intValue();

                            owner.adData.setDisplayWidth(Integer.valueOf(width.intValue()));
                            owner.adData.setDisplayHeight(Integer.valueOf(height.intValue()));

                            adSize = new Rect(0, 0, width.intValue(), height.intValue());

                            if (owner.adData.getClickArea() != null) {
                                String[] rect = owner.adData.getClickArea().replace("(", "").replace(")", "").split(",");
                                if (rect.length == 4) {
                                    owner.clickArea = AdUtils.createRect(Integer.valueOf(rect[0].trim()), Integer.valueOf(rect[1].trim()), Integer.valueOf(rect[2].trim()), Integer.valueOf(rect[3].trim()));
                                }
                            }

                        } catch (Exception e) {
                            // A bad size or click area clears clickArea, but the ad is still
                            // posted as loaded.
                            e.printStackTrace();
                            owner.clickArea = null;
                        }
                        owner.clickArea = scaleRect(adSize, owner.clickArea);
                        fMsg.what = 4;
                    } else {
                        // Empty HTML leaves arg1 at 0, so the listener gets "failed0".
                        fMsg.what = -1;
                    }
                    fMsg.obj = owner;
                    owner.handler.sendMessage(fMsg);
                    break;
            }
        }
    }

    /**
     * A zero id is ignored. The id is stored so updateLabels can apply it again after a layout
     * rebuild, even when the logo view does not exist yet.
     */
    public final void setLogo(int resId) {
        if (resId == 0) return;
        logoResId = resId;
        if (getLogoView() != null)
            getLogoView().setImageResource(resId);
    }

    /**
     * A null URI is ignored. As with the resource id, the URI is remembered even when no logo view
     * exists yet.
     */
    public final void setLogo(String uri) {
        if (uri == null) return;
        logoUri = uri;
        try {
            if (uri != null) {
                if (getLogoView() != null)
                    getLogoView().setImageURI(Uri.parse(uri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect at the next layout and countdown. Set it before the ad loads to change the skip
     * label shown.
     */
    public final void setSpreadNotifyType(int type) {
        spreadNotifyType = type;
    }

    /**
     * Goes through the same message 6 as tapping the skip label, so the WebView is torn down and
     * onAdClosedByUser is sent.
     */
    public final void requestClose() {
        try {
            Message msg = new Message();
            msg.what = 6;
            msg.obj = this;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onReady() {

    }

    @Override
    public final void handleUrl(String url) {
        if (url.startsWith("mraid://")) {
            this.handleMraid(url, this);
        } else {
            if (adData.getActionType().intValue() > 0 && isClickable(adData)) {
                String clickUrl = buildClickUrl(url, "0",
                        buildClickPoint(adData, adData.getDisplayWidth().intValue(), adData.getDisplayHeight().intValue(), true),
                        buildClickPoint(adData, adData.getDisplayWidth().intValue(), adData.getDisplayHeight().intValue(), false),
                        this.requestInfo.getLatitude(), this.requestInfo.getLongitude(), this.requestInfo.getUuid());
                // In config mode 1 the download page opens directly. Otherwise onAdClick gets
                // -2,-2 to mark a web-originated click with no coordinates.
                if (adConfig.getMode() == 1) {
                    openDownloadPage(this.getContext(), adData, clickUrl, true);
                } else {
                    onAdClick(null, -2, -2, clickUrl);
                }
            }
        }
    }

    /**
     * Clears the views first, then drops the layout references, then the cache, then the handler.
     * Once the handler is null, later posts from this view throw, and requestClose catches that.
     */
    public final void destroy() {
        try {

            this.parentLayout.removeAllViews();
            this.adLayout.removeAllViews();

            this.parentLayout = null;
            this.adLayout = null;

            this.bitmapCache.evictAll();

            // Removes every pending countdown, delay and close message so none fire against the
            // cleared layout.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true on ACTION_DOWN so the view keeps receiving the gesture and the UP event
     * arrives. UP returns false and other actions return true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.adData.setDownX(Integer.valueOf((int) event.getX()));
                this.adData.setDownY(Integer.valueOf((int) event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                // Id 70008 is the skip label. Lifting a finger on it closes the ad instead of
                // counting as a click.
                if (v.getId() == 70008) {
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = this;
                    handler.sendMessage(msg);
                } else {
                    adData.setUpX(Integer.valueOf((int) event.getX()));
                    adData.setUpY(Integer.valueOf((int) event.getY()));

                    // A tap counts when clickArea exists and either the point is inside it or the
                    // view is the title bar (70006) or 20005, and isClickable agrees.
                    if (this.clickArea != null && (this.clickArea.contains((int) event.getX(), (int) event.getY()) || v.getId() == 70006 || v.getId() == 20005) && isClickable(adData)) {
                        if (v.getId() == 70006) {
                            // Title bar taps send -999,-999 as coordinates and a click size of the
                            // full width by a quarter of the display height, e.g. 1080x225 for a
                            // 900-high ad.
                            event.setLocation(-999, -999);
                            this.adData.setClickWidth(this.adData.getDisplayWidth());
                            this.adData.setClickHeight(Integer.valueOf(this.adData.getDisplayHeight().intValue() / 4));
                        }

                        if (this.adConfig.getMode() != 1) {
                            onAdClick(event, this.adData.getUpX().intValue(), this.adData.getUpY().intValue(), null);
                        } else {
                            openDownloadPage(this.getContext(), adData, null, true);
                        }
                    }
                }
                return false;
        }
        return true;
    }

    /**
     * Background calls are sent to parentLayout. Calls made before it exists or after destroy are
     * dropped.
     */
    @Override
    public void setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundDrawable(Drawable draw) {
        if (this.parentLayout != null) {
            this.parentLayout.setBackgroundDrawable(draw);
        }
    }

    /**
     * Downloads the logo and icon files before display. Their local paths are passed to
     * buildLayout later. Returns false only for a null ad.
     */
    @Override
    protected final boolean loadAdResources(Object data) {
        AdData ad = (AdData) data;
        if (ad == null)
            return false;
        if (!TextUtils.isEmpty(ad.getAdLogoUrl())) {
            logoPath = (String) AdUtils.downloadFile(this.getContext(), ad.getAdLogoUrl(), 1);
        }
        if (!TextUtils.isEmpty(ad.getAdIconUrl())) {
            brandLogoPath = (String) AdUtils.downloadFile(this.getContext(), ad.getAdIconUrl(), 1);
        }
        return true;
    }

    /**
     * All UI work and timers for the view. Messages: 0 fallback timer, 1 image ready, 4 HTML
     * ready, 3 delay elapsed, 8 show skip, 5 countdown tick, 2 auto-close, 6 user close, 7 click
     * display report, -1 failure.
     */
    static final class AdHandler extends Handler {
        private boolean closed = false;
        private SoftReference adRef = null;

        public AdHandler(SpreadAdView view) {
            // Bound to the main looper, so messages posted from scheduler threads run on the UI
            // thread.
            super(Looper.getMainLooper());
            adRef = new SoftReference(view);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When the soft reference has been cleared, it is re-seeded from msg.obj. Messages
            // posted without obj (0, 2, 3, 5) cannot restore it.
            if (adRef.get() == null) {
                adRef = new SoftReference(msg.obj);
            }
            SpreadAdView self = (SpreadAdView) adRef.get();
            String title = null;
            switch (msg.what) {
                // Timer ids: 3 starts the show phase, 2 closes. Each later stage removes and
                // reposts them.
                case 0:
                    Message iMsg = new Message();
                    iMsg.what = 3;
                    iMsg.arg2 = -1;
                    this.sendMessageDelayed(iMsg, 3000);
                    break;
                case 1:
                    // image ad loaded
                    if (closed)
                        break;
                    // closed (set by message 2) stops a late image from being laid out after the
                    // auto-close.
                    Bitmap bitmap = (Bitmap) self.bitmapCache.get(self.adData.getCacheKey());
                    if (bitmap != null) {
                        title = SpreadAdView.pickTitle(self.adData);
                        layoutAd(title, bitmap.getWidth(), bitmap.getHeight(), msg);
                        ImageView cardImage = (ImageView) findChildView(70010, msg);
                        ImageView adImage = (ImageView) findChildView(70001, msg);
                        // Type 2 shows the bitmap as the card's background (70010). Other types
                        // set it as the image of 70001.
                        if (self.adData.getType().intValue() == 2) {
                            if (cardImage != null)
                                cardImage.setBackgroundDrawable(new BitmapDrawable(self.getResources(), bitmap));
                        } else {
                            if (adImage != null)
                                adImage.setImageBitmap(bitmap);
                        }
                        showCountdown(msg);

                        // Outside CPM mode the display is reported here, but only if the image,
                        // card or web view is actually shown.
                        if (adMode != AdMode.CPM) {
                            if ((adImage != null && adImage.isShown()) || (cardImage != null && cardImage.isShown()) || (this.findChildView(70007, msg) != null && this.findChildView(70007, msg).isShown()))
                                this.notifyDisplayed(msg);
                        }
                    }
                    // updateLabels runs even when no bitmap was found, and it restarts the delay
                    // timer.
                    updateLabels(title, msg);
                    break;
                // Auto-close: listener is told once and then dropped, so later callbacks from this
                // view reach no one.
                case 2:
                    closed = true;
                    this.removeMessages(3);
                    try {
                        if (adRef.get() == null) {
                            adRef = new SoftReference(msg.obj);
                        }
                        self = (SpreadAdView) adRef.get();
                        if (self.adListener != null)
                            self.adListener.onAdClose(self);
                        self.adListener = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // User close. onPause is called by reflection before the WebView is detached and
                // destroyed.
                case 6:
                    try {
                        if (adRef.get() == null) {
                            adRef = new SoftReference(msg.obj);
                        }
                        self = (SpreadAdView) adRef.get();

                        WebView wView = (WebView) self.parentLayout.findViewById(70007);
                        if (wView != null) {
                            try {
                                Method method = wView.getClass().getMethod("onPause");
                                method.invoke(wView);
                                ((ViewGroup) wView.getParent()).removeView(wView);
                                wView.removeAllViews();
                                wView.destroy();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Cancelling 3 and 2 stops the auto-close, so onAdClose does not follow
                        // onAdClosedByUser.
                        this.removeMessages(3);
                        this.removeMessages(2);
                        if (self.adListener != null)
                            self.adListener.onAdClosedByUser(self);
                        self.adListener = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The failure code in arg1 becomes text such as "failed2". The pending timers are
                // cancelled first so no close comes after the failure.
                case -1:
                    this.removeMessages(3);
                    this.removeMessages(2);
                    String errInfo = "failed" + msg.arg1;
                    try {
                        if (adRef.get() == null) {
                            adRef = new SoftReference(msg.obj);
                        }
                        self = (SpreadAdView) adRef.get();
                        if (self.adListener != null)
                            self.adListener.onConnectFailed(self, errInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The delay has elapsed. A copy of this message becomes 8, keeping arg1 (the
                // notify type) so the skip label can be shown.
                case 3:
                    try {
                        Message cbMsg = new Message();
                        cbMsg.copyFrom(msg);
                        cbMsg.what = 8;
                        // The skip label is sent when there is no delay or the show time is not
                        // zero, and only when adData exists.
                        if (self.adData != null && (self.adData.getDelayTime().intValue() == 0 || self.adData.getShowTime().intValue() != 0))
                            this.sendMessage(cbMsg);
                        // Closes after the show time, e.g. 5 gives 5000 ms. Without adData it
                        // closes after 1 ms.
                        this.sendEmptyMessageDelayed(2, self.adData == null ? 1L : self.adData.getShowTime().intValue() * 1000L);
                        // In CPM mode the display is reported only here, after the delay, if any
                        // ad view is shown.
                        if (adMode == AdMode.CPM) {
                            if ((this.findChildView(70001, msg) != null && this.findChildView(70001, msg).isShown()) || (this.findChildView(70010, msg) != null && this.findChildView(70010, msg).isShown()) || (this.findChildView(70007, msg) != null && this.findChildView(70007, msg).isShown()))
                                this.notifyDisplayed(msg);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 5:
                    // countdown / skip label updates
                    TextView sText = (TextView) this.findChildView(70008, msg);
                    // arg2 is the notify type from showCountdown. Type 1 repeats once a second,
                    // e.g. 7 shows "7s 跳过" down to "1s 跳过", and stops when arg1 reaches 0.
                    switch (msg.arg2) {
                        case 1:
                            if (msg.arg1 > 0) {
                                if (sText != null)
                                    sText.setText(msg.arg1 + "s 跳过");
                                Message nextMsg = new Message();
                                nextMsg.what = 5;
                                nextMsg.arg1 = msg.arg1 - 1;
                                nextMsg.arg2 = 1;
                                this.sendMessageDelayed(nextMsg, 1000);
                            }
                            break;
                        // Type 2 sets a plain label once, and type 3 gives the host the 70009
                        // container with the delay and show times once.
                        case 2:
                            if (sText != null)
                                sText.setText("跳过");
                            break;
                        case 3:
                            try {
                                if (adRef.get() == null) {
                                    adRef = new SoftReference(msg.obj);
                                }
                                self = (SpreadAdView) adRef.get();
                                if (self.adListener != null)
                                    self.adListener.onAdNotifyCustomCallback((RelativeLayout) self.parentLayout.findViewById(70009), self.adData.getDelayTime(), self.adData.getShowTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                case 4:
                    // html ad loaded
                    if (closed)
                        break;
                    title = SpreadAdView.pickTitle(self.adData);
                    // The HTML ad is fitted to the screen width with its aspect ratio kept. A
                    // 320x50 ad on a 1080-wide screen gets height 1080*50/320 = 168.
                    layoutAd(title, self.screenWidth, self.screenWidth * self.adData.getHeight().intValue() / self.adData.getWidth().intValue(), msg);
                    WebView webView = (WebView) this.findChildView(70007, msg);
                    AdHtmlRenderer renderer = (AdHtmlRenderer) this.findChildView(20007, msg);
                    if (webView != null) {
                        // The renderer (20007) loads the ad and gets a listener before the WebView
                        // gets the HTML.
                        renderer.loadAd(self.getContext(), self.adData);
                        renderer.setRenderListener(new SpreadWebListener(this, self.getContext(), self.adData, self.adConfig, self.requestInfo, self));
                        webView.loadData(self.adData.getHtml(), "text/html; charset=UTF-8", null);
                        showCountdown(msg);

                        if (adMode != AdMode.CPM) {
                            if (this.findChildView(70007, msg) != null && this.findChildView(70007, msg).isShown())
                                this.notifyDisplayed(msg);
                        }
                    }
                    updateLabels(title, msg);
                    break;
                // Posted by onAdClick for click type 1, so the display is reported at click time.
                case 7:
                    this.notifyDisplayed(msg);
                    break;
                case 8:
                    sText = (TextView) this.findChildView(70008, msg);
                    // The skip label becomes visible and tappable only for notify types 1 and 2.
                    // Type 3 leaves it to the host's custom callback.
                    if ((msg.arg1 == 2 || msg.arg1 == 1) && sText != null) {
                        sText.setOnTouchListener((SpreadAdView) adRef.get());
                        sText.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        /**
         * Applies the title, colours and logo after a layout rebuild. It then replaces any pending
         * 3 and 2, including the 3-second fallback, with one message 3 after delayTime seconds.
         */
        private void updateLabels(String title, Message msg) {
            try {
                if (adRef.get() == null) {
                    adRef = new SoftReference(msg.obj);
                }
                SpreadAdView self = (SpreadAdView) adRef.get();
                TextView titleView = (TextView) self.parentLayout.findViewById(70005);
                try {
                    if (adRef.get() == null) {
                        adRef = new SoftReference(msg.obj);
                    }
                    self = (SpreadAdView) adRef.get();
                    if (titleView != null && titleView.isShown() && title != null && title.trim().length() > 0) {
                        titleView.setText(title);
                        // Server colours are used only when both title colour and title background
                        // are non-empty. An unparseable colour is logged and leaves the defaults
                        // in place.
                        if (self.adData.getTitleColor() != null && self.adData.getTitleBackground() != null && self.adData.getTitleBackground().length() != 0 && self.adData.getTitleColor().length() != 0) {
                            try {
                                titleView.setTextColor(Color.parseColor(self.adData.getTitleColor()));
                                if (self.parentLayout.findViewById(70006) != null)
                                    self.parentLayout.findViewById(70006).setBackgroundColor(Color.parseColor(self.adData.getTitleBackground()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (self.parentLayout.findViewById(70006) != null)
                                self.parentLayout.findViewById(70006).setBackgroundColor(Color.parseColor("#dadada"));
                            titleView.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        // With no title and a host logo set, the title bar (70006) is hidden.
                        if (self.parentLayout.findViewById(70006) != null && (self.logoUri != null || self.logoResId != 0))
                            self.parentLayout.findViewById(70006).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (adRef.get() == null) {
                        adRef = new SoftReference(msg.obj);
                    }
                    self = (SpreadAdView) adRef.get();
                    // Logo type 2 hides view 70004 when the host set a logo. Any other type
                    // applies the host's logo to 70002 instead.
                    if (self.adData.getLogoType().intValue() == 2) {
                        if (self.parentLayout.findViewById(70004) != null && (self.logoUri != null || self.logoResId != 0))
                            self.parentLayout.findViewById(70004).setVisibility(View.GONE);
                    } else {
                        if (self.parentLayout.findViewById(70002) != null && (self.logoUri != null || self.logoResId != 0)) {
                            if (self.logoResId != 0) {
                                self.setLogo(self.logoResId);
                            } else {
                                self.setLogo(self.logoUri);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.removeMessages(3);
                this.removeMessages(2);
                Message delayMsg = new Message();
                delayMsg.what = 3;
                delayMsg.arg1 = self.spreadNotifyType;
                // For example, a delay of 2 posts message 3 after 2000 ms, with arg1 set to the
                // notify type.
                this.sendMessageDelayed(delayMsg, self.adData.getDelayTime().intValue() * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up a view by id in parentLayout. Returns null if the lookup throws, e.g. once
         * destroy has cleared parentLayout.
         */
        private View findChildView(int resId, Message msg) {
            try {
                if (adRef.get() == null) {
                    adRef = new SoftReference(msg.obj);
                }
                SpreadAdView self = (SpreadAdView) adRef.get();
                return self.parentLayout.findViewById(resId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private void layoutAd(String title, int width, int height, Message msg) {
            try {
                if (adRef.get() == null) {
                    adRef = new SoftReference(msg.obj);
                }
                SpreadAdView self = (SpreadAdView) adRef.get();
                self.adLayout.bind(self.adData, self.requestInfo, self);
                // The layout is rebuilt in place with the measured size. A non-empty title selects
                // the titled layout form, and logo type 1 turns on the built-in logo.
                self.adLayout.buildLayout(self.parentLayout, self.getContext(), self.resolveLayout(self.adData.getLayoutType().intValue(), height, title.length() > 0 ? 1 : 0), width, height, self.spreadNotifyType, self.adData.getLogoType().intValue() == 1, self.adData.getType().intValue(), self.logoPath, self.brandLogoPath, self, self);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void showCountdown(Message msg) {
            try {
                if (adRef.get() == null) {
                    adRef = new SoftReference(msg.obj);
                }
                SpreadAdView self = (SpreadAdView) adRef.get();
                // The countdown covers the delay plus the show time, e.g. 2 + 5 starts at 7,
                // matching the moment message 2 closes the ad.
                int totalTime = self.adData.getDelayTime().intValue() + self.adData.getShowTime().intValue();
                int notifyType = self.spreadNotifyType;
                switch (notifyType) {
                    case 1:
                    case 2:
                    case 3:
                        Message countdownMsg = new Message();
                        countdownMsg.what = 5;
                        countdownMsg.arg1 = totalTime;
                        countdownMsg.arg2 = notifyType;
                        this.sendMessage(countdownMsg);
                        break;
                }

                TextView sText = (TextView) self.parentLayout.findViewById(70008);
                if (sText != null) {
                    int[] s = AdUtils.getScreenSize(sText.getContext(), true);
                    String skipBg = "#bb404040";
                    // Corner radius is the screen width divided by 36 in integer arithmetic, so
                    // 1080 gives 30 pixels.
                    float corner = s[0] / 36;
                    float[] outRect = new float[]{corner, corner, corner, corner, corner, corner, corner, corner};
                    GradientDrawable sBg = new GradientDrawable();
                    sBg.setColor(Color.parseColor(skipBg));
                    sBg.setCornerRadii(outRect);
                    sText.setBackgroundDrawable(sBg);
                }
                // onReceivedAd fires after the layout and countdown start, before the display is
                // reported.
                if (self.adListener != null)
                    self.adListener.onReceivedAd(self);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Tells the listener the ad was displayed, then reports the impression with the current
         * ad, config and request.
         */
        private void notifyDisplayed(Message msg) {
            try {
                if (adRef.get() == null) {
                    adRef = new SoftReference(msg.obj);
                }
                SpreadAdView self = (SpreadAdView) adRef.get();
                if (self.adListener != null)
                    self.adListener.onDisplayed(self);
                reportShow(self.adData, self.adConfig, self.requestInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
