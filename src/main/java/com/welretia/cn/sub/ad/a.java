package com.welretia.cn.sub.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.util.AdUtils;
import com.welretia.cn.sub.web.AdHtmlRenderer;


/**
 * The BID interstitial (network 997 fill, 998 bid): asks the BID server for an ad of the
 * interstitial size, fetches its image (or takes its HTML) and lays it out with a close button when
 * closable. show() puts it in a dialog (display mode 2) or full screen (1); in USERCONTROL mode the
 * app embeds getAdView() and reports through trackImpression() and clickAd(). A tap reports the
 * click, opens the ad and closes the interstitial.
 */
public class a extends AdBase implements View.OnTouchListener {
    private static final int CLOSE_ID = 10006;

    /** The BID network asked: 997 fill, 998 bid (AdBase.adType stays the interstitial size code 7). */
    private final int network;
    private final String appId;
    private final boolean closable;
    private int displayMode = 1;
    private AdRequest adRequest = null;
    private String imagePath = null;
    private Dialog dialog = null;

    public a(Context context, String appId, int network, boolean closable) {
        super(context);
        adType = 7;
        calcAdSize();
        this.network = network;
        this.appId = appId;
        this.closable = closable;
        // sent once the creator has set the modes and the callback (it runs on the main thread)
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        });
    }

    /** 2 shows the ad in a dialog of its own size, anything else full screen. */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    private void requestAd() {
        adRequest = newBidRequest(appId);
        adRequest.setSpreadType(network == 997 ? 0 : 1);
        adRequest.setScreenSize(screenWidth + "x" + screenHeight);
        adRequest.setDensity(AdUtils.getDensity(getContext()));
        String body = "bi=" + adRequest.getBi() + "&an=" + encode(adRequest.getAppName()) + "&aid=" + encode(adRequest.getAppId()) + "&sv=" + adRequest.getSv()
                + "&sy=" + adRequest.getSy() + "&st=" + adRequest.getSt() + "&as=" + adRequest.getAdSize() + "&tm=" + adRequest.getTm()
                + "&ti=" + adRequest.getTime() + "&ud=" + adRequest.getUuid() + "&to=" + adRequest.getToken() + "&re=" + adRequest.getRe()
                + "&ro=" + adRequest.getRo() + "&dt=" + adRequest.getDt() + "&db=" + encode(adRequest.getDb()) + "&nt=" + adRequest.getNetType()
                + "&src=" + adRequest.getSrc() + "&du=" + adRequest.getDu() + "&ua=" + encode(adRequest.getUserAgent())
                + "&andid=" + adRequest.getAndroidId() + "&html5=" + html5Mode + "&deny=" + adRequest.getDeny() + "&ov=" + encode(adRequest.getOv())
                + "&av=" + adRequest.getAv();
        scheduler.execute(new AdRequestTask(body, getRequestUrl(network)));
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what != 0 || adData == null) {
            if (adListener != null) {
                adListener.onConnectFailed(this, String.valueOf(msg.obj));
            }
            return;
        }
        layoutAd();
        if (adListener != null) {
            adListener.onReceivedAd(this);
        }
    }

    /** The image of an image ad, fetched before the ad counts as received. */
    @Override
    protected boolean checkReady(Object data) {
        if (adData.getImageUrls() == null || adData.getImageUrls().trim().length() == 0) {
            return false;
        }
        String url = adData.getImageUrls().split(",")[0];
        imagePath = (String) AdUtils.downloadFile(getContext(), url.startsWith("http") ? url : adData.getBaseUrl() + url, 1);
        return imagePath != null;
    }

    private void layoutAd() {
        removeAllViews();
        View creative;
        if (adData.getType() == 4) {
            AdHtmlRenderer renderer = new AdHtmlRenderer(getContext(), null, null, true);
            renderer.loadAd(getContext(), adData);
            if (adData.getHtml().startsWith("http")) {
                renderer.getWebView().loadUrl(adData.getHtml());
            } else {
                renderer.getWebView().loadDataWithBaseURL(null, adData.getHtml(), "text/html", "UTF-8", null);
            }
            renderer.setRenderListener(this);
            creative = renderer;
        } else {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            image.setOnTouchListener(this);
            creative = image;
        }
        creative.setId(20001);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(creative, params);
        if (closable) {
            ImageView close = new ImageView(getContext());
            close.setId(CLOSE_ID);
            close.setBackgroundDrawable(AdUtils.assetDrawable("/assets/close_ad_btn.png"));
            close.setOnTouchListener(this);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(adHeight / 8, adHeight / 8);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, 20001);
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, 20001);
            addView(close, closeParams);
        }
    }

    /** Shows the received ad in activity (null: the view's own); false when there is none or it shows already. */
    public boolean show(Activity activity) {
        if (adData == null || (dialog != null && dialog.isShowing())) {
            return false;
        }
        Context context = activity != null ? activity : getContext();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (displayMode == 2) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this, new ViewGroup.LayoutParams(adWidth, adHeight));
        } else {
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog.setCancelable(false);
        dialog.show();
        trackImpression();
        if (adListener != null) {
            adListener.onDisplayed(this);
        }
        return true;
    }

    public View getAdView() {
        return this;
    }

    /** Takes the ad off the screen: out of its dialog or the app's layout. */
    public void clearView(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** The impression, as the app reports it in USERCONTROL mode (show() sends it itself). */
    public void trackImpression() {
        reportShow(adData, adConfig, adRequest);
    }

    /** A click the app reports in USERCONTROL mode. */
    public void clickAd() {
        trackClick(null, -2, -2, adRequest, adData, adConfig);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            adData.setDownX((int) event.getX());
            adData.setDownY((int) event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() != CLOSE_ID) {
                adData.setUpX((int) event.getX());
                adData.setUpY((int) event.getY());
                if (isClickable(adData)) {
                    if (adConfig.getMode() == 1) {
                        openDownloadPage(getContext(), adData, null, true);
                    } else {
                        onAdClick(event, adData.getUpX(), adData.getUpY(), null);
                    }
                }
            }
            close();
        }
        return true;
    }

    @Override
    protected void onAdClick(MotionEvent event, int x, int y, String clickUrl) {
        trackClick(event, x, y, adRequest, adData, adConfig);
        openAd(getContext(), adData, clickUrl);
        if (adListener != null) {
            adListener.onAdClicked(this);
        }
    }

    private void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (adListener != null) {
            adListener.onAdClose(this);
        }
    }
}
