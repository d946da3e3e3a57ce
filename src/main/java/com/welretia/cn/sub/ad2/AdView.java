/*
 * Requests an ad on a background thread started by the constructor, parses the XML reply into
 * adData, and then fetches or reuses a cached image. It reports result codes 0, 1 and 2 through
 * notifyResult, the same codes handleMessage forwards to the ad listener. renderAd then builds the
 * ad layout from adData and imagePath, adds a logo label and wires the click and touch listeners.
 * showDialog shows that layout in a dialog that cannot be cancelled by the user, and its show
 * listener posts a show report. Clicks open the click URL and post a click report on a new thread,
 * replacing requestTask and requestThread.
 */
package com.welretia.cn.sub.ad2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.web.AdHtmlRenderer;
import com.welretia.cn.sub.obj.AdConfig;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.util.AdContainer;
import com.welretia.cn.sub.util.AdUtils;

import java.io.File;

/**
 * Shared fields such as adRequest, adData, imagePath and dialog are written by the load thread and
 * read by UI callbacks, so renderAd only makes sense after code 0 has been reported, and
 * showDialog only after renderAd has set parentLayout.
 */
public final class AdView extends AdBase implements View.OnClickListener
{
        /**
         * Color applied to the logo label that renderAd places over the ad.
         */
        private int textColor;
        
        /**
         * Holds the most recent report task; every show or click report replaces both this and
         * requestThread with new instances.
         */
        AdBase.AdRequestTask requestTask;
        
        private String  appId = null;
        private String  address = null;
        AdRequest  adRequest = null;
        /**
         * Endpoint for normal ad requests; testUrl is used instead when the request's getTm()
         * value is 1.
         */
        private String  primaryUrl = null;
        /**
         * Endpoint that receives both the show report from DialogShowListener and the click report
         * from onAdClick.
         */
        String secondaryUrl = null;
        private String  testUrl = null;
        /**
         * Root view built by renderAd and set as the dialog content; null until renderAd succeeds
         * and again after clearParentLayout.
         */
        private RelativeLayout  parentLayout;

        /**
         * Raw server reply; null means the request body was null or the post returned nothing.
         */
        private String  responseXml = null;
        /**
         * Request body built from adRequest; when it is null no post is made and code 2 is
         * reported.
         */
        private String  resultText = null;
        /**
         * Reply with CR and LF characters removed and "&amp;" rewritten, which is the form passed
         * to parseAd.
         */
        private String  xmlContent = null;
        /**
         * Local file of the ad image, set by loadAdResources either from the preference cache or
         * from a fresh download, and read by renderAd.
         */
        private String  imagePath = null;
        
        private Thread loadThread = null;

        Dialog  dialog = null;
        private WebView webView = null;
        Thread  requestThread = null;

        private String logo = null;
        
        /**
         * Stays -1 until the dialog's show listener stores the activity's requested orientation
         * here.
         */
        int savedOrientation = -1;

        /**
         * Everything AdLoadTask reads must be set before the thread starts at the end, because the
         * request runs as soon as the constructor finishes.
         */
        public AdView(Context context, String appId, String address, int adScope, int adType, int textColor, String adLogo, boolean testMode)
        {
                super(context);
                this.appId = appId;
                this.address = address;
                AdUtils.getImei(context);
                this.textColor = textColor;
                this.adType = 7;
                // Must run before the ad size string is built, since that string reads adWidth and
                // adHeight; for example 320 and 50 give "320x50".
                calcAdSize();
                
                DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
                this.screenWidth = dm.widthPixels;
                this.screenHeight = dm.heightPixels;
                
                this.logo = adLogo;
                this.adRequest = new AdRequest();
                String aId = resolveAppId(getContext());
                this.adRequest.setAppId(aId);
                this.adRequest.setPlatform(Integer.valueOf(0));
                this.adRequest.setProtocol(Integer.valueOf(1));
                this.adRequest.setAdSize(this.adWidth + "x" + this.adHeight);
                this.adRequest.setAdFormat(Integer.valueOf(0));
                this.adRequest.setAdType(Integer.valueOf(adScope));
                // The sign is computed here, before the imei, screen size and test mode setters
                // below have run.
                this.adRequest.setSign(createSign(this.adRequest));

                String imei = AdUtils.getImei(getContext());
                this.adRequest.setImei(imei);
                int[] screenSize = AdUtils.getScreenSize(getContext(), true);
                this.adRequest.setScreenSize(screenSize[0] + "x" + screenSize[1]);
                // A true testMode stores 1 and false stores 0.
                this.adRequest.setTestMode(Integer.valueOf(testMode ? 1 : 0));
                
                // All three endpoints share the given address and differ only in path, so a bad
                // address affects requests and reports alike.
                this.primaryUrl = new String("http://" + this.address + "/nusoap/nusoap_agent1.php");
                this.secondaryUrl = new String("http://" + this.address + "/nusoap/nusoap_agent2.php");
                this.testUrl = new String("http://" + this.address + "/nusoap/nusoap_agent1_test.php");

                this.loadThread = (new Thread(new AdLoadTask()));
                this.loadThread.start();
        }
        
        /**
         * Returns the constructor's appId when it is non-null; otherwise reads the "APP_ID" entry
         * from this package's manifest meta-data, and returns null if the package lookup throws.
         */
        private String resolveAppId(Context context) {
                String appid = this.appId;
                if (appid != null) {
                        return appid;
                }

                ApplicationInfo appInfo = null;
                try {
                        appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                        PackageManager.GET_META_DATA);
                        appid = appInfo.metaData.getString("APP_ID");
                } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                }

                return appid;
        }

        /**
         * Posts a show report: the body is built with the fixed flags 0, 1 and 0 and posted to url
         * on a new thread. The task is created through adView because AdRequestTask is an inner
         * class of the view.
         */
        static void reportShow(AdView adView, AdRequest request, AdData ad, int clk, int imp, int cnt, String url)
        {
                String body = adView.buildRequestUrl(request, ad, 0, 1, 0);
                adView.requestTask = adView.new AdRequestTask(body, url, true);
                adView.requestThread = new Thread(adView.requestTask);
                adView.requestThread.start();
        }


        public final View getParentLayout()
        {
                return this.parentLayout;
        }
        

        /**
         * Runs listener callbacks for result codes: 1 and 2 both call onConnectFailed with the
         * message text, and 0 calls onReceivedAd; any exception thrown by the listener is caught
         * and printed.
         */
        @Override
        public final void handleMessage(Message msg)
        {
                try
                {
                        switch (msg.what) {
                        case 1:
                                if (msg.obj == null)
                                {
                                        // A null obj is replaced by "" so that toString() cannot
                                        // throw and the listener always gets a string.
                                        msg.obj = "";
                                }
                                if (this.adListener != null)
                                {
                                        this.adListener.onConnectFailed(this, msg.obj.toString());
                                }
                                break;
                        case 2:
                                if (msg.obj == null) {
                                        msg.obj = "";
                                }
                                if (this.adListener != null) {
                                        this.adListener.onConnectFailed(this, msg.obj.toString());
                                }
                                break;
                        case 0:
                                if (this.adListener == null)
                                {
                                        break;
                                }
                                this.adListener.onReceivedAd(this);
                        default:
                                break;
                        }
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                }
        }

        /**
         * Falls back to adData's click URL when none or an empty one is passed, opens it, then
         * posts a click report built with flags 1, 0 and 1 to secondaryUrl before telling the
         * listener.
         */
        @Override
        protected final void onAdClick(MotionEvent event, int x, int y, String clickUrl)
        {
                if ((clickUrl == null) || (clickUrl.length() == 0)) {
                        clickUrl = this.adData.getClickUrl();
                }
                
                AdUtils.openUrl(getContext(), clickUrl);
                clickUrl = buildRequestUrl(this.adRequest, this.adData, 1, 0, 1);
                this.requestTask = new AdBase.AdRequestTask(clickUrl,
                   this.secondaryUrl,  true);
                this.requestThread = (new Thread(this.requestTask)); this.requestThread.start();
                if (this.adListener != null)
                {
                        this.adListener.onAdClicked(this);
                }
        }

        /**
         * Removes parentLayout from whatever ViewGroup holds it and drops the reference, so
         * renderAd must run again before the dialog can show content.
         */
        public final void clearParentLayout(View view) {
                if (this.parentLayout != null && this.parentLayout.getParent() != null) {
                        ((ViewGroup) this.parentLayout.getParent()).removeView(this.parentLayout);
                }
                this.parentLayout = null;
        }

        /**
         * For HTML ads the size comes from the ad's declared width and height; otherwise only the
         * image bounds are decoded from imagePath without loading pixels. For example, a 640x100
         * image gives width 640 and height 100, which are passed to computeSize.
         */
        public final void renderAd(AdData ad) {
                try {
                        AdContainer  container = new AdContainer(getContext(), this.adRequest, ad);
                        int height;
                        int width;
                        if (ad.getHtml() != null && ad.getHtml().length() > 0) {
                                height = ad.getHeight().intValue(); width = ad.getWidth().intValue();
                        } else {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(this.imagePath, opt);
                                height = opt.outHeight;
                                width = opt.outWidth;
                        }
                        
                        // Lays out the container with the computed size, the image path and the ad
                        // type; the container then becomes the root that showDialog displays.
                        container.layoutAd(container.computeSize(width, height), this.imagePath, true, "", "", ad.getType().intValue(), null, null);
                        
                        parentLayout = container;
                        // The logo is added to the container's first child, so layoutAd must have
                        // created that child as a RelativeLayout.
                        RelativeLayout mainLayout = (RelativeLayout)parentLayout.getChildAt(0);
                        
                        TextView  logoText = new TextView(getContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Type 4 anchors the logo to the bottom-right of view 20004, and every
                        // other type anchors it to view 20001.
                        if (ad.getType().intValue() != 4) {
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, 20001);
                                params.addRule(RelativeLayout.ALIGN_RIGHT, 20001);
                        } else {
                                params.addRule(RelativeLayout.ALIGN_RIGHT, 20004);
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, 20004);
                        }
                        
                        logoText.setTextColor(this.textColor);

                        logoText.setTextSize(10.0F);
                        logoText.setText(this.logo);
                        mainLayout.addView(logoText, params);
                        
                        WebView webview = container.getWebView();
                        LinearLayout imageLayout = container.getLayout();
                        ImageView closeImage = container.getCloseButton();
                        
                        // Only clicks on the container's layout go through onClick; the close
                        // button has its own listener.
                        if (imageLayout != null) {
                                imageLayout.setOnClickListener(this);
                        }
                        if (closeImage != null) {
                                closeImage.setOnClickListener(new ImageClickListener(this));
                        }
                        // Type 2 adds no web content here, type 4 loads the ad's HTML into the
                        // container's web view, and every other type, 3 included, shows the image
                        // through an HTML template in a new web view.
                        switch (ad.getType().intValue()) {
                        case 2:
                                break;
                        case 3:
                        default:
                                // Without a downloaded image, no web view is created and the
                                // method returns with the listeners above already in place.
                                if (this.imagePath == null) {
                                        return;
                                }
                                String html = new String(AdHtmlRenderer.imageHtml);
                                this.webView = container.createWebView();
                                html = html.replace("image_path", this.imagePath.substring(this.imagePath.lastIndexOf("/") + 1, this.imagePath.length()));
                                html = html.replace("bitmap_width", "100%");
                                html = html.replace("bitmap_height", "100%");
                                this.webView.loadDataWithBaseURL("file://" + this.imagePath.substring(0, this.imagePath.lastIndexOf("/") + 1), html,
                                   "text/html", "UTF-8", "");
                                this.webView.setOnTouchListener(new WebTouchListener(this, ad));
                                break;
                        case 4:
                                // An empty or missing HTML string leaves the container's web view
                                // unloaded and without a touch listener.
                                if ((ad.getHtml() != null) && (ad.getHtml().length() > 0)) {
                                        webview.loadData(ad.getHtml(), "text/html; charset=UTF-8", null);
                                        webview.setOnTouchListener(new WebTouchListener(this,
                                           ad));
                                }
                                break;
                        }
                        
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
        }


        /**
         * A null context falls back to the view's own context, but DialogShowListener casts it to
         * Activity, so an Activity must back it. When the dialog is already showing, this call
         * cancels it and returns false; otherwise it returns true once the dialog is shown.
         */
        public final boolean showDialog(Context context)
        {
                if (context == null)
                {
                        context = getContext();
                }
                try {
                        if ((this.dialog != null) && (this.dialog.isShowing())) {
                                this.dialog.cancel();
                                return false;
                        }

                        this.dialog = new AlertDialog.Builder(context).create();
                        // Neither Back nor a touch outside can dismiss the dialog; it closes
                        // through cancel() in onClick or in a second showDialog call.
                        this.dialog.setCancelable(false);
                        this.dialog.setCanceledOnTouchOutside(false);
                        this.dialog.setOnCancelListener(new DialogCancelListener(this, context));
                        this.dialog.setOnShowListener(new DialogShowListener(this, context));

                        this.dialog.show();
                        // The content is set after show(), with parentLayout as built by renderAd.
                        this.dialog.setContentView(this.parentLayout);
                } catch (Exception e) {
                        e.printStackTrace();
                        this.dialog.cancel();
                        return false;
                }

                return true;
        }

        @Override
        protected final boolean checkReady(Object obj)
        {
                // Always false, whatever object is passed.
                return false;
        }

        /**
         * Finds the image for adData and returns whether the ad can be shown. Only the first
         * comma-separated URL is used, and its local path is cached in "sp_bitmap_local" under
         * that URL. For example, "img/a.png,img/b.png" uses the key "img/a.png" and downloads
         * baseUrl + "img/a.png" when no cached file exists.
         */
        @Override
        protected final boolean loadAdResources(Object obj)
        {
                try {
                        int type = this.adData.getType().intValue();
                        SharedPreferences sp;
                        // Type 2 returns true even when there is no image URL or the download
                        // fails, leaving imagePath null.
                        if (type == 2) {
                                if (this.adData.getImageUrls() != null && !this.adData.getImageUrls().trim().equals("")) {
                                        String imgUrl = this.adData.getImageUrls().split(",")[0];
                                        sp = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
                                        this.imagePath = sp.getString(imgUrl, null);
                                        // A cached path whose file was deleted is ignored, and the
                                        // download result overwrites imagePath.
                                        if (this.imagePath != null && this.imagePath.length() > 0 && new File(this.imagePath).exists()) {
                                                return true;
                                        }
                                        String url = imgUrl.startsWith("http") ? imgUrl : this.adData.getBaseUrl() + imgUrl;
                                        this.imagePath = (String) AdUtils.downloadFile(getContext(), url, 1);
                                        if (this.imagePath != null) {
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString(imgUrl, this.imagePath);
                                                editor.commit();
                                        }
                                }
                                return true;
                        } else  if (type == 4) {
                                // Type 4 needs no image: it is ready only when the HTML string is
                                // non-empty.
                                return this.adData.getHtml() != null && !TextUtils.isEmpty(this.adData.getHtml());
                        } else {
                                if (this.adData.getImageUrls() != null && !this.adData.getImageUrls().trim().equals("")) {
                                        String imgUrl = this.adData.getImageUrls().split(",")[0];
                                        sp = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
                                        this.imagePath = sp.getString(imgUrl, null);
                                        if (this.imagePath != null && this.imagePath.length() > 0 && new File(this.imagePath).exists()) {
                                                return true;
                                        }
                                        String url = imgUrl.startsWith("http") ? imgUrl : this.adData.getBaseUrl() + imgUrl;
                                        this.imagePath = (String) AdUtils.downloadFile(getContext(), url, 1);
                                        if (this.imagePath != null) {
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString(imgUrl, this.imagePath);
                                                editor.commit();
                                                return true;
                                        }
                                        
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

                // Reached when a download fails or an exception is thrown, and also for types
                // other than 2 and 4 that have no image URL; the result is then true only if
                // imagePath was set.
                return (this.imagePath != null);
        }

        /**
         * For views 20001, 20005 and 20006, a click URL must be present and checkComponent must
         * accept both named components before anything opens. Mode 1 then opens the download page,
         * and every other mode goes through onAdClick. Every click, on any id, closes a showing
         * dialog.
         */
        @Override
        public final void onClick(View view)
        {
                switch (view.getId()) {
                case 20001:
                case 20005:
                case 20006:
                        if ((this.adData.getClickUrl() != null)
                           && (AdUtils.checkComponent(getContext(), "com.welretia.cn.DownloadService", 4)) && (AdUtils.checkComponent(getContext(), "com.welretia.cn.sub.video.AdviewWebView", 1)))
                        {
                                if (this.adConfig.getMode() == 1)
                                {
                                        openDownloadPage(getContext(), this.adData, null, true);
                                }
                                else {
                                        onAdClick(null, -2, -2, null);
                                }
                        }
                default:
                        break;
                }

                if ((this.dialog != null) && (this.dialog.isShowing()))
                        this.dialog.cancel();
        }

        @Override
        public final boolean onKeyDown(int keyCode, KeyEvent keyEvent)
        {
                // Back returns false here without reaching super.onKeyDown, so this view never
                // handles it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                }
                return super.onKeyDown(keyCode, keyEvent);
        }

        /**
         * Runs the whole load on the thread started by the constructor: it builds the body, posts
         * it, cleans and parses the reply, swaps types, loads resources and then reports one
         * result code.
         */
        public final class AdLoadTask implements Runnable
        {
                private AdView adView = AdView.this;

                @Override
                public final void run()
                {
                        this.adView.resultText = this.adView.buildRequestBody(this.adView.adRequest);

                        if (this.adView.resultText != null) {
                                // getTm() value 1 sends the body to testUrl; any other value sends
                                // it to primaryUrl.
                                if (this.adView.adRequest.getTm().intValue() == 1)
                                        this.adView.responseXml = AdBase.postRequest(this.adView.testUrl, this.adView.resultText);
                                else
                                        this.adView.responseXml = AdBase.postRequest(this.adView.primaryUrl, this.adView.resultText);
                        }

                        if (this.adView.responseXml != null) {
                                // replaceAll takes a regex, so "\\n" and "\\r" match the newline
                                // and carriage-return characters themselves.
                                this.adView.xmlContent = this.adView.responseXml.replaceAll("\\n", "");
                                this.adView.xmlContent = this.adView.xmlContent.replaceAll("\\r", "");
                                this.adView.xmlContent = this.adView.xmlContent.replace("&amp;", "#$amp;");
                                // A fresh AdConfig is created on every reply, so onClick reads the
                                // mode from this object.
                                this.adView.adConfig = new AdConfig();
                                if (this.adView.xmlContent != null) {
                                        this.adView.adData = this.adView.parseAd(this.adView.xmlContent);
                                        // swap modes 1 and 2 for this view
                                        if (this.adView.adData != null && this.adView.adData.getType().intValue() == 1) {
                                                this.adView.adData.setType(Integer.valueOf(2));
                                        } else if (this.adView.adData != null && this.adView.adData.getType().intValue() == 2) {
                                                this.adView.adData.setType(Integer.valueOf(1));
                                        }
                                } else {
                                        this.adView.adData = null;
                                }

                                // Code 0 is sent whenever parsing gives adData, after
                                // loadAdResources has finished, whatever that method returned.
                                if (this.adView.adData != null) {
                                        this.adView.loadAdResources(this.adView.adData);
                                        this.adView.adConfig.setSuccess(1);
                                        this.adView.adConfig.setStatus(1);
                                        this.adView.notifyResult(0, "OK");
                                } else if (this.adView.xmlContent != null) {
                                        // Code 1 reports that the reply parsed to no ad.
                                        this.adView.notifyResult(1, "XMLCP IS NULL");
                                }
                                
                        } else {
                                // Code 2 covers both a null request body and a post that returned
                                // no reply.
                                this.adView.notifyResult(2, "RESULT IS NULL");
                        }
                }
        }
}
