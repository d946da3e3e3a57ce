/*
 * Banner ad view that fetches its ad on a background thread, builds its child views once the
 * result arrives, lays them out and reports impressions and clicks. The constructor fills an
 * AdRequest and starts AdFetchTask, which posts the request XML, parses the reply into adData,
 * downloads what the ad type needs through loadAdResources and then calls notifyResult with code
 * 0, 1 or 2, the codes handleMessage switches on. Case 0 adds the content view, the title and the
 * logo text in that order and sets loaded, which onMeasure and onLayout wait for, since they
 * address children by index. An impression goes out at most once, a click each time, both on their
 * own threads to secondaryUrl.
 */
package com.welretia.cn.sub.ad2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.web.AdHtmlRenderer;
import com.welretia.cn.sub.obj.AdConfig;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.util.AdUtils;

import java.io.InputStream;

public class BannerAdView extends AdBase  {

    /**
     * Passed in by the constructor; when null, readAppId falls back to the APP_ID entry in the
     * manifest meta-data.
     */
    private String appId = null; // App ID
    /**
     * Host part of the three endpoint URLs built in the constructor.
     */
    private String address = null; // Server address

    private AdRequest adRequest = null; // Ad request object
    private String primaryUrl = null; // Primary URL
    /**
     * Endpoint for the impression and click reports sent by reportImpression and onAdClick;
     * fetching the ad uses primaryUrl or testUrl instead.
     */
    private String secondaryUrl = null; // Secondary URL
    private String testUrl = null; // Test URL

    private String responseXml = null; // Response XML
    private String requestXml = null; // Request XML
    /**
     * Reply after newlines and carriage returns are stripped and each "&amp;" is rewritten to
     * "#$amp;"; this is the text parseAd receives.
     */
    private String cleanedXml = null; // Response XML without line breaks

    // Bitmap objects for ads
    private Bitmap adBitmap = null;
    private ImageView adImageView = null;
    private TextView titleText = null;
    private TextView logoText = null;

    // Screen size
    private int screenWidth = 0;
    private int screenHeight = 0;

    // Thread objects
    private Thread loadThread = null;

    // WebView related
    private WebView webView = null;

    /**
     * Created in handleMessage case 0 as the source of webView; for type 4 it is also handed the
     * ad data.
     */
    private AdHtmlRenderer htmlRenderer = null;

    // Local path of the downloaded ad image
    private String imagePath = null;

    /**
     * Holds the most recently started report thread, impression or click; each new report replaces
     * the reference.
     */
    private Thread clickThread = null;

    // Internal variables
    private String logo = null;
    /**
     * Set once the impression report is started, so reportImpression sends at most one per view.
     */
    private boolean impressionSent = false;
    /**
     * Set in handleMessage case 0 after the children are added; until then onMeasure defers to the
     * superclass and onLayout does nothing.
     */
    private boolean loaded = false;

    /**
     * Attached in handleMessage to the whole view for every ad type except 4.
     */
    private View.OnClickListener clickListener = new AdClickListener(this);

    private int backgroundColor;
    private int textColor;

    // Creates the banner and starts loading the ad
    public BannerAdView(Context context, String appId, String address, int adFormat, int backgroundColor, int textColor, String logo, int adType, boolean testMode) {
        super(context);

        this.webView = null;
        this.appId = appId;
        this.address = address;
        AdUtils.getImei(context);

        this.backgroundColor = backgroundColor;
        this.textColor = textColor;

        this.adType = adType;

        calcAdSize();

        // Get screen size
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();

        // Kept for the measure calls on child views in onMeasure and onLayout.
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;

        this.logo = logo;

        this.adRequest = new AdRequest();
        this.adRequest.setAppId(readAppId(this
                .getContext()));
        this.adRequest.setSystemType(0);
        this.adRequest.setPlatform(0);
        // Ad size is written as width "x" height, e.g. "320x50" for a 320 by 50 ad.
        this.adRequest.setAdSize(adWidth + "x" + adHeight);
        this.adRequest.setStyle(0);
        this.adRequest.setAdFormat(adFormat);
        // createSign sees the request only as filled so far; IMEI, screen size and test mode are
        // set after it.
        this.adRequest.setSign(createSign(this.adRequest));
        this.adRequest.setImei(AdUtils.getImei(this
                .getContext()));

        int[] screenSize = AdUtils.getScreenSize(this
                .getContext(), true);
        this.adRequest.setScreenSize(screenSize[0] + "x"
                + screenSize[1]);

        if (testMode) {
            this.adRequest.setTestMode(1);
        } else {
            this.adRequest.setTestMode(0);
        }

        // The three endpoints differ only in the script name under /nusoap/ on the same host, all
        // over plain http.
        this.primaryUrl = new String("http://" + this.address
                + "/nusoap/nusoap_agent1.php");
        this.secondaryUrl = new String("http://" + this.address
                + "/nusoap/nusoap_agent2.php");
        this.testUrl = new String("http://" + this.address
                + "/nusoap/nusoap_agent1_test.php");

        // Start ad loading
        this.loadThread = new Thread(new AdFetchTask());
        // Fetching runs off the UI thread, so the view may be attached and shown before any ad
        // data exists.
        this.loadThread.start();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Tasks
    // /////////////////////////////////////////////////////////////////////////

    private String readAppId(Context context) {

        // An explicit app ID wins; otherwise the manifest's APP_ID meta-data is read, giving null
        // when there is no meta-data bundle, no such key or the package lookup fails.
        String appId = this.appId;
        if (appId != null) {
            return appId;
        } else {

            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);

                Bundle bundle = ai.metaData;

                appId = bundle == null ? null : bundle.getString("APP_ID");
                return appId;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Package-level access to loaded for AdReadyNotifier, which cannot read the private field.
     */
    static boolean isLoaded(BannerAdView adView) {
        return adView.loaded;
    }

    // Thread to load XML from ads server
    public final class AdFetchTask implements Runnable {
        private BannerAdView outer = BannerAdView.this;

        @Override
        public final void run() {

            // build Request Xml
            this.outer.requestXml = this.outer.buildRequestBody(this.outer.adRequest);
            if (this.outer.requestXml != null) {
                // A test-mode value of 1 on the request routes the post to testUrl instead of
                // primaryUrl.
                if (this.outer.adRequest.getTm() == 1) {
                    this.outer.responseXml = this.outer.postRequest(this.outer.testUrl, this.outer.requestXml);

                } else {
                    this.outer.responseXml = this.outer.postRequest(this.outer.primaryUrl, this.outer.requestXml);

                }
            }

            String errorMessage = "OK";

            if (this.outer.responseXml != null) {
                // remove return characters
                outer.cleanedXml = outer.responseXml.replaceAll("\\n", "");
                outer.cleanedXml = outer.cleanedXml.replaceAll("\\r", "");

                outer.cleanedXml = outer.cleanedXml.replace("&amp;", "#$amp;");

                // A fresh AdConfig per fetch; showClose and showLogo are set on it only when
                // parsing succeeds.
                outer.adConfig = new AdConfig();
                // Load ad data

                AdData adData = null;
                if (this.outer.cleanedXml != null) {
                    adData = this.outer.parseAd(this.outer.cleanedXml);

                }

                // adData is assigned even when null, so a failed parse clears any earlier ad.
                this.outer.adData = adData;

                if (adData == null) {
                    if (this.outer.cleanedXml != null) {
                        // Code 1 marks a reply that could not be parsed; handleMessage passes the
                        // text to onConnectFailed.
                        this.outer.notifyResult(1,
                                "XMLCP IS NULL");
                    }

                    return;
                }

                // Downloads run here on the fetch thread, so the bitmap or file path is in place
                // before notifyResult(0, ...) is called.
                this.outer.loadAdResources(adData);
                outer.adConfig.setShowClose(1);
                outer.adConfig.setShowLogo(1);

            } else {
                errorMessage = "RESULT IS NULL";
                // Code 2 means no reply at all, either because the post returned null or no
                // request body was built.
                this.outer.notifyResult(2,
                        errorMessage);
                return;
            }

            // Code 0 with "OK" is reached only after a parsed ad and its resources.
            this.outer.notifyResult(0, errorMessage);
        }
    }

    /**
     * Sends the impression only when the views are built, isShown() is true and none has gone out
     * yet. handleMessage, AdReadyNotifier and onVisibilityChanged all call it, so whichever first
     * finds all three conditions true sends it.
     */
    final void reportImpression() {
        if (this.loaded && this.isShown() && !this.impressionSent) {
            if (this.adListener != null) {
                this.adListener.onDisplayed(this);
            }

            AdRequestTask adReqTask = null;

            // The flag arguments are 0, 1, 0 here and 1, 0, 1 in onAdClick; the built URL is sent
            // to secondaryUrl on a new thread.
            adReqTask = new AdRequestTask(this.buildRequestUrl(this.adRequest,
                    this.adData, 0, 1, 0), this.secondaryUrl, true);

            this.clickThread = new Thread(adReqTask);
            this.clickThread.start();

            // Set right after the thread starts, whatever the report's outcome, so a failed report
            // is not retried.
            this.impressionSent = true;
        }
    }

    /**
     * Acts on the result codes from notifyResult; an exception reaches onConnectFailed only while
     * the ad is not yet marked loaded.
     */
    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0:

                    // Types 2 and 3 get a transparent background; every other type uses the
                    // backgroundColor given to the constructor.
                    if (2 == this.adData.getType().intValue()
                            || 3 == this.adData.getType().intValue()) {
                        this.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        this.setBackgroundColor(this.backgroundColor);
                    }

                    this.htmlRenderer = new AdHtmlRenderer(getContext(), null, null, false);
                    this.webView = this.htmlRenderer.getWebView();
                    this.adImageView = new ImageView(getContext());

                    // Software layers are set only on API 11 and up, where setLayerType exists.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    this.webView.setBackgroundColor(Color.TRANSPARENT);
                    // The content view goes in first so it is child 0: the web view for types 3
                    // and 4, nothing for type 0 and the image view otherwise. For type 0 the title
                    // becomes child 0 and the logo child 1, shifting the indexes onMeasure and
                    // onLayout use.
                    switch (this.adData.getType().intValue()) {
                        case 3:
                            addView(this.webView);

                            // Touches on the type 3 web view go to AdTouchListener as well as the
                            // view-wide click listener set below.
                            this.webView.setOnTouchListener(new AdTouchListener(this));
                            break;

                        case 0:

                            break;

                        case 4:
                            addView(this.webView);
                            break;
                        default:
                            addView(this.adImageView);
                            break;

                    }

                    // Title follows the content view and is limited to two lines, matching the
                    // single break added below.
                    titleText = new TextView(getContext());
                    titleText.setMaxLines(2);
                    titleText.setTextColor(textColor);
                    titleText.setTextSize(16);
                    addView(titleText);

                    // Logo text is added last, after the title.
                    logoText = new TextView(this.getContext());
                    logoText.setTextColor(textColor);
                    logoText.setText(this.logo);
                    logoText.setTextSize(10);
                    addView(logoText);

                    // Type 4 takes clicks only through the web view's touch listener.
                    if (4 != this.adData.getType().intValue()) {
                        setOnClickListener(this.clickListener);
                    }
                    // Marked loaded before the content is filled in, so a later exception in this
                    // case no longer reports onConnectFailed.
                    this.loaded = true;

                    // Without ad text only onReceivedAd fires: no content is loaded and no
                    // impression is attempted from here.
                    if (this.adData.getAdText() != null) {
                        if (this.adListener != null) {
                            this.adListener.onReceivedAd(this);
                        }

                        String title = this.adData.getAdText();
                        int titleStep = 16;
                        // Text longer than 16 characters gets one line break after the 16th; e.g.
                        // a 20-character text becomes 16 characters, a newline and the last 4.
                        // Longer text may still wrap, and maxLines caps it at two lines.
                        if (this.adData.getAdText().length() > titleStep) {
                            title = (this.adData.getAdText().substring(0,
                                    titleStep) + "\n")
                                    + this.adData.getAdText()
                                    .substring(titleStep,
                                            this.adData.getAdText()
                                                    .length());
                        }

                        titleText.setText(title);

                        switch (this.adData.getType().intValue()) {
                            case 1:
                            case 2:
                                // Types 1 and 2 show the bitmap decoded by loadAdResources; with
                                // no bitmap the image view stays empty.
                                if (this.adBitmap != null) {
                                    this.adImageView.setImageBitmap(this.adBitmap);
                                }
                                break;
                            case 3:
                                if (this.imagePath != null) {
                                    // Replace objects in template
                                    String imageFileName = this.imagePath.substring(this.imagePath.lastIndexOf("/") + 1, this.imagePath.length());
                                    String html = new String(
                                            AdHtmlRenderer.imageHtml).replace(
                                            "image_path", imageFileName)
                                            .replace("bitmap_width",
                                                    adWidth + "")
                                            .replace("bitmap_height",
                                                    adHeight + "");

                                    // Load ad content
                                    this.webView
                                            .loadDataWithBaseURL(
                                                    "file://"
                                                            + this.imagePath
                                                            .substring(
                                                                    0,
                                                                    this.imagePath
                                                                            .lastIndexOf("/") + 1),
                                                    html, "text/html", "UTF-8",
                                                    "");
                                }
                                break;
                            case 4:
                                if (this.webView != null) {
                                    // Type 4 loads the ad's own HTML into the web view and then
                                    // hands the ad to the renderer.
                                    this.webView.loadData(
                                            adData.getHtml(), "text/html; charset=UTF-8",
                                            null);
                                    this.htmlRenderer.loadAd(getContext(), this.adData);

                                    this.webView.setOnTouchListener(new AdTouchListener(this));

                                }
                                break;

                        }

                        // Tried here because loaded is now true; if the view is not shown yet,
                        // onVisibilityChanged tries again later.
                        this.reportImpression();
                    } else {
                        if (this.adListener != null) {
                            this.adListener.onReceivedAd(this);
                        }
                    }
                    break;

                case 1:
                    // A missing message object becomes an empty string, so the listener gets ""
                    // rather than a NullPointerException.
                    if (msg.obj == null) {
                        msg.obj = "";
                    }

                    if (this.adListener != null) {
                        this.adListener.onConnectFailed(this, msg.obj.toString());
                    }

                    break;

                // Handled the same way as code 1; only the message text differs.
                case 2:
                    if (msg.obj == null) {
                        msg.obj = "";
                    }

                    if (this.adListener != null) {
                        this.adListener.onConnectFailed(this, msg.obj.toString());
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures after loaded is set are only printed.
            if (!this.loaded && this.adListener != null) {
                this.adListener.onConnectFailed(this, e.toString());
            }
        }

    }

    /**
     * A null or empty clickUrl falls back to the ad's own click URL, as for AdClickListener, which
     * passes null. The URL is opened, the click is reported to secondaryUrl on a new thread and
     * then the listener is told; unlike impressions, every click is reported.
     */
    @Override
    protected final void onAdClick(MotionEvent event, int x, int y, String clickUrl) {
        if (clickUrl == null || clickUrl.length() == 0) {
            clickUrl = this.adData.getClickUrl();
        }

        AdUtils.openUrl(this.getContext(), clickUrl);

        AdRequestTask adReqTask = null;

        adReqTask = new AdRequestTask(this.buildRequestUrl(this.adRequest,
                this.adData, 1, 0, 1), this.secondaryUrl,
                true);

        this.clickThread = new Thread(adReqTask);
        this.clickThread.start();

        if (this.adListener != null) {
            this.adListener.onAdClicked(this);
        }
    }

    /**
     * Always false in this class.
     */
    @Override
    protected final boolean checkReady(Object obj) {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.welretia.cn.sub.AdBase#loadAdResources(java.lang.Object)
     */
    @Override
    protected final boolean loadAdResources(Object obj) {


        // Runs on the fetch thread. Type 1 falls through to type 2: downloadFile with a last
        // argument of 0 is cast to a stream and decoded into adBitmap. Type 3 uses 1 and keeps the
        // returned path String in imagePath. Type 0 and other types download nothing, and the
        // result is always false.
        AdData adData = (AdData) obj;
        switch (adData.getType()) {
            case 0:
                break;
            case 1:
                // Load bitmap
            case 2:
                InputStream imageStream = (InputStream) AdUtils.downloadFile(
                        getContext(), adData.getImageUrls(), 0);
                this.adBitmap = AdUtils.decodeBitmap(imageStream);
                break;
            case 3:
                // Load HTML and bitmap
                this.imagePath = (String) AdUtils.downloadFile(
                        getContext(), adData.getImageUrls(), 1);
                break;
        }
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Handlers
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onAttachedToWindow() {
        // Posting defers AdReadyNotifier until after the current attach pass, on the view's
        // thread.
        super.onAttachedToWindow();
        post(new AdReadyNotifier(this));

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        // Nothing to lay out until the ad's views are built
        if (!this.loaded) {
            return;
        }
        // Layout for ad images
        View image = getChildAt(0);
        int imageWidth = image.getMeasuredWidth();
        int imageHeight = image.getMeasuredHeight();

        // Image with title and logo text beside it
        if (adData.getType().intValue() == 1) {
            image.measure(screenWidth, screenHeight);
            image.setVisibility(View.VISIBLE);

            View title = getChildAt(1);
            title.measure(screenWidth, screenHeight);
            title.setVisibility(View.VISIBLE);
            int titleWidth = title.getMeasuredWidth();
            int titleHeight = title.getMeasuredHeight();
            if (titleWidth == 0) {
                titleHeight = 0;
            }

            View logoView = getChildAt(2);
            logoView.measure(screenWidth, screenHeight);
            logoView.setVisibility(View.VISIBLE);
            int logoWidth = logoView.getMeasuredWidth();
            int logoHeight = logoView.getMeasuredHeight();
            if (logoWidth == 0) {
                logoHeight = 0;
            }

            // Both widths zero hides the banner while keeping its space.
            if (titleWidth + imageWidth == 0) {
                setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
            }

            // Type 1 keeps the image's aspect ratio inside a 1-pixel border with the title to its
            // right. E.g. a 320x50 view and a 100x50 image: scaledWidth = min(48 * 100 / 50, 320)
            // - 2 = 94, so the image spans 1 to 95 and the title 96 to 320.
            if (imageHeight > 0) {
                int scaledWidth = Math.min((getHeight() - 2) * imageWidth / imageHeight,
                        getWidth()) - 2;
                image.layout(1, 1, scaledWidth + 1, getHeight() - 2 + 1);
                title.layout(scaledWidth + 2, 0, getWidth(), getHeight());
            } else if (titleHeight > 0) {
                title.layout(0, 0, getWidth(), getHeight());
            }

            // Logo text in the bottom right corner
            if (logoWidth > 0 && logoHeight > 0) {
                logoView.layout(getWidth() - logoWidth, getHeight() - logoHeight - 1,
                        getWidth(), getHeight());
            }
            return;
        }

        // Logo text at the bottom right of the centred ad
        if (adData.getType().intValue() == 3) {
            View logoView = getChildAt(2);
            logoView.measure(screenWidth, screenHeight);
            logoView.setVisibility(View.VISIBLE);
            int logoWidth = logoView.getMeasuredWidth();
            int logoHeight = logoView.getMeasuredHeight();
            if (logoWidth == 0) {
                logoHeight = 0;
            }

            // margin is the space on each side of the centred ad; e.g. width 480 and adWidth 320
            // give 80, putting the logo's right edge at 400. Type 3 then goes on to the centring
            // below.
            if (logoWidth > 0 && logoHeight > 0) {
                int margin = (getWidth() - adWidth) / 2;
                logoView.layout(getWidth() - margin - logoWidth, getHeight() - logoHeight - 1,
                        getWidth() - margin, getHeight());
            }
        }

        // HTML ads take their size from the ad data
        if (adData.getType().intValue() == 4) {
            imageWidth = adData.getWidth();
            imageHeight = adData.getHeight();
        }

        image.measure(screenWidth, screenHeight);
        image.setVisibility(View.VISIBLE);

        // Content is scaled to the view's height and centred; e.g. height 50, a 320x50 ad and
        // width 480 give scaledWidth = min(320, 480) = 320, placed from 80 to 400. A zero width or
        // height skips layout.
        if (imageWidth != 0 && imageHeight != 0) {
            int scaledWidth = Math.min(getHeight() * imageWidth / imageHeight,
                    getWidth());
            int height = getHeight();
            image.layout((this.getWidth() - scaledWidth) / 2, 0,
                    scaledWidth + (this.getWidth() - scaledWidth) / 2, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Until the ad's views are built there is nothing of its own to measure
        if (!this.loaded) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Measure sizes
        View initialContent = getChildAt(0);
        initialContent.measure(screenWidth, screenHeight);
        int suggestHeight = 0;

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // An exact height is used as given; otherwise the ad's own height, even when the parent
        // offers less.
        if (MeasureSpec.EXACTLY == mode) {
            suggestHeight = size;
        } else {
            suggestHeight = this.adHeight;
        }

        View imageComponent = getChildAt(0);
        imageComponent.measure(this.screenWidth, this.screenHeight);


        View textComponent = getChildAt(1);
        textComponent.measure(this.screenWidth, this.screenHeight);

        // Calculate desired width
        int suggestWidth = 0;

        mode = MeasureSpec.getMode(widthMeasureSpec);
        size = MeasureSpec.getSize(widthMeasureSpec);

        // Otherwise the width is child 0 plus child 1 plus padding plus 2, capped by the screen
        // width and, under AT_MOST, by the offered size; e.g. 100 + 200 + 0 + 2 = 302 with AT_MOST
        // 300 gives 300.
        if (MeasureSpec.EXACTLY == mode) {
            suggestWidth = size;
        } else {
            // Calculate width from children
            suggestWidth = imageComponent.getMeasuredWidth()
                    + textComponent.getMeasuredWidth()
                    + getPaddingLeft()
                    + getPaddingRight()
                    + 2;
            // Compare calculated width with screen width
            if (suggestWidth > this.screenWidth) {
                suggestWidth = this.screenWidth;
            }

            if (MeasureSpec.AT_MOST == mode) {
                suggestWidth = Math.min(suggestWidth, size);
            }
        }

        this.setMeasuredDimension(suggestWidth, suggestHeight);
    }

    /**
     * Each visibility change tries the impression again, so an ad loaded while hidden is counted
     * once it is shown.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.reportImpression();
    }
}
