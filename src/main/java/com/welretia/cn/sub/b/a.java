package com.welretia.cn.sub.b;

import android.app.Activity;
import android.os.Message;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.ads.SdkAdReporter;
import com.welretia.cn.sub.callback.NativeAdListener;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.obj.NativeAdBean;
import com.welretia.cn.sub.util.AdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The native ad loader (network 998): asks the BID server for a number of ads of the app id key,
 * hands them to the listener as NativeAdBeans, and reports the impressions and clicks the app
 * tells it of by ad id. It is an AdBase that is never shown, so the base's request task, signing
 * and trackers serve it as they serve the views. key2 is not used by the BID protocol.
 */
public class a extends AdBase implements SdkAdReporter {
    private final String appId;
    private final NativeAdListener listener;
    private AdRequest request;
    /** Every ad handed out, by id, for the reports. */
    private final HashMap<String, AdData> served = new HashMap<String, AdData>();

    public a(Activity activity, String key, String key2, NativeAdListener listener) {
        super(activity);
        this.appId = key;
        this.listener = listener;
    }

    /** Asks the server for count ads; the listener gets them (or the failure) on the main thread. */
    public void setAdCount(int count) {
        calcAdSize();
        request = newBidRequest(appId);
        request.setAdCount(count);
        request.setSpreadType(1);
        request.setImei(AdUtils.getImei(getContext()));
        int[] screen = AdUtils.getScreenSize(getContext(), true);
        request.setScreenSize(screen[0] + "x" + screen[1]);
        request.setLocation(AdUtils.getLocation(getContext()));
        String body = "bi=" + request.getBi() + "&an=" + encode(request.getAppName()) + "&aid=" + encode(request.getAppId())
                + "&sv=" + request.getSv() + "&sy=" + request.getSy() + "&st=" + request.getSt() + "&as=" + request.getAdSize()
                + "&ac=" + request.getAc() + "&tm=" + request.getTm() + "&ti=" + request.getTime() + "&ud=" + request.getUuid()
                + "&to=" + request.getToken() + "&re=" + request.getRe() + "&ro=" + request.getRo() + "&dt=" + request.getDt()
                + "&db=" + encode(request.getDb()) + "&lat=" + request.getLatitude() + "&lon=" + request.getLongitude()
                + "&nt=" + request.getNetType() + "&src=" + request.getSrc() + "&ua=" + encode(request.getUserAgent())
                + "&andid=" + request.getAndroidId() + "&ov=" + encode(request.getOv()) + "&av=" + request.getAv();
        scheduler.execute(new AdRequestTask(body, getRequestUrl(998)));
    }

    @Override
    protected void handleMessage(Message msg) {
        scheduler.shutdown(); // one request per loader
        if (msg.what != 0) {
            listener.onNativeAdReceiveFailed(String.valueOf(msg.obj));
            return;
        }
        List beans = new ArrayList();
        for (AdData ad : adList) {
            served.put(ad.getAdId(), ad);
            beans.add(new NativeAdBean(ad));
        }
        listener.onNativeAdReceived(beans);
    }

    /** Fires the impression trackers of the ad with this id. */
    @Override
    public void reportImpression(String adId) {
        reportShow(served.get(adId), adConfig, request);
    }

    /** Fires the click trackers of the ad with this id. */
    @Override
    public void reportClick(String adId) {
        trackClick(null, -2, -2, request, served.get(adId), adConfig);
    }
}
