package com.welretia.ad.Loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welretia.ad.ADLoader;
import com.welretia.ad.ADManager;
import com.welretia.ad.ADMultiInitException;
import com.welretia.ad.ADTools;
import com.welretia.ad.SuperADPayListener;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.interfaces.AdViewBannerListener;
import com.welretia.cn.interfaces.AdViewInstlListener;
import com.welretia.cn.interfaces.AdViewSpreadListener;
import com.welretia.cn.interfaces.AdViewVideoListener;
import com.welretia.cn.manager.AdViewBannerManager;
import com.welretia.cn.manager.AdViewInstlManager;
import com.welretia.cn.manager.AdViewSpreadManager;
import com.welretia.cn.manager.AdViewVideoManager;
import com.unity3d.player.UnityPlayer;

import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.OnewaySdkListener;
import mobi.oneway.sdk.OnewayVideoFinishType;

import org.json.JSONException;
import org.json.JSONObject;

public class ADViewLoader implements ADLoader {
    private static final String TAG="ADViewLoader";
    InitConfiguration initConfig;
    /**
     * Every display and request method passes initConfig to its manager's init, so this must run
     * before any of them.
     */
    @Override
    public void init(Context context) {
        initConfig = new InitConfiguration.Builder(context)
                .setUpdateMode(InitConfiguration.UpdateMode.EVERYTIME)
                .setBannerCloseble(InitConfiguration.BannerSwitcher.CANCLOSED)
                .setInstlCloseble(InitConfiguration.InstlSwitcher.CANCLOSED)
                .setRunMode(InitConfiguration.RunMode.TEST)
                .setAdSize(InitConfiguration.AdSize.BANNER_SMART).build();


    }

    @Override
    public void bannerDisplay(final Activity context, final String[] keySet, final String key, final String location) {
        // The banner view is detached, tagged and added to the window here, so this work runs on
        // the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdViewBannerManager.getInstance(context).init(initConfig, keySet);
                //获取bar广告布局
                View bannerLayout = AdViewBannerManager.getInstance(context).getAdViewLayout(context, key);
                // addContentView throws if the view still has a parent, so a banner reused from an
                // earlier call is taken out of the content root first.
                if(bannerLayout!=null){
                    ViewGroup root =(ViewGroup) context.findViewById(android.R.id.content);
                    for(int m = 0; m <root.getChildCount();m++){
                        if(root.getChildAt(m)==bannerLayout){
                            root.removeView(bannerLayout);
                        }
                    }
                }
                // Also detaches it from any other parent it may have been left in.
                if (bannerLayout != null) {
                    ViewGroup parentLayout= (ViewGroup) bannerLayout.getParent();
                    if(parentLayout!=null){
                        parentLayout.removeView(bannerLayout);
                    }

                }
                AdViewBannerManager.getInstance(context).requestAd(context, key, new AdViewBannerListener() {
                    @Override
                    public void onAdReady(String placementId) {
                        Log.i(TAG, "BanneronAdReady");
                    }

                    @Override
                    public void onAdFailed(String placementId) {
                        Log.i(TAG, "BanneronAdFailed");
                    }

                    @Override
                    public void onAdDisplay(String placementId) {
                        Log.i(TAG, "BanneronAdDisplay");
                    }

                    @Override
                    public void onAdClose(String placementId) {
                        Log.i(TAG, "BanneronAdClose");
                        // Removes from the content root whatever view carries the closed
                        // placement's tag.
                        ViewGroup root =(ViewGroup) context.findViewById(android.R.id.content);
                        if(root!=null){
                            View viewRemove = root.findViewWithTag(placementId);
                            root.removeView(viewRemove);
                        }
                    }

                    @Override
                    public void onAdClick(String placementId) {
                        Log.i(TAG,"onAdClick");
                    }
                });

                // No layout for the key: there is no banner to show.
                if (bannerLayout == null) {
                    return;
                }
                // ondestroyDisplay and onAdClose find the banner again through this tag.
                bannerLayout.setTag(key);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only "0" puts the banner at the top; null, empty or any other value, e.g. "1",
                // puts it at the bottom.
                if(!TextUtils.isEmpty(location)&&location.equals("0")){
                    layoutParams.gravity = Gravity.TOP |Gravity.CENTER_HORIZONTAL;
                }else {
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }
                context.addContentView(bannerLayout, layoutParams);

            }
        });
    }
    /**
     * Removes the banner tagged with the manifest's WELRETIA_ADVIEW_APPID, so that key must be the
     * one passed to bannerDisplay. The context must be an Activity.
     */
    @Override
    public void ondestroyDisplay(final Context context){
        String key = ADTools.getKey(context);
        ViewGroup root =(ViewGroup) ((Activity)context).findViewById(android.R.id.content);
        if(root!=null){
            View viewRemove = root.findViewWithTag(key);
            root.removeView(viewRemove);
        }
    }

    @Override
    public void instlDisplay(final Context context, String[] keySet, final String key) {
        AdViewInstlManager.getInstance(context).init(initConfig, keySet);
        // The interstitial is shown only once it has arrived, in onAdRecieved; requestAd alone
        // shows nothing.
        AdViewInstlManager.getInstance(context).requestAd(context, key, new AdViewInstlListener() {
            @Override
            public void onAdRecieved(String placementId) {
                AdViewInstlManager.getInstance(context).showAd(context, key);
                Log.d(TAG, "inst onAdRecieved");
            }

            @Override
            public void onAdFailed(String placementId) {
                Log.d(TAG, "inst onAdFailed");
            }

            @Override
            public void onAdDisplay(String placementId) {
                Log.d(TAG, "inst onAdDisplay");
            }

            @Override
            public void onAdDismiss(String placementId) {
                Log.d(TAG, "inst onAdDismiss");
            }

            @Override
            public void onAdClick(String placementId) {
                Log.d(TAG, "inst onAdClick");
            }
        });
    }

    @Override
    public void spreadScreenDisplay(final Context context, String[] keySet, String key, ViewGroup adSpreadContainer) {
        AdViewSpreadManager.getInstance(context).init(initConfig, keySet);
        Resources resource=context.getResources();
        // getIdentifier returns 0 when no drawable named spread_logo exists.
        int logoId = resource.getIdentifier("spread_logo", "drawable",context.getPackageName());
        AdViewSpreadManager.getInstance(context).setSpreadLogo(logoId);
        AdViewSpreadManager.getInstance(context).setSpreadBackgroudColor(Color.WHITE);
        AdViewSpreadManager.getInstance(context).setSpreadNotifyType(1);
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams2 =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
        layout.setLayoutParams(layoutParams2);
        AdViewSpreadManager.getInstance(context).request(context, key, adSpreadContainer,
                new AdViewSpreadListener() {
                    @Override
                    public void onAdSpreadNotifyCallback(String placementId, ViewGroup group, int action, int percent) {
                        Log.d(TAG,"AdViewSpreadManager:onAdSpreadNotifyCallback");
                    }

                    @Override
                    public void onAdRecieved(String placementId) {
                        Log.d(TAG,"AdViewSpreadManager:onAdRecieved");
                    }

                    // Both failure and close leave the splash screen, so startup continues whether
                    // or not an ad appears.
                    @Override
                    public void onAdFailed(String placementId) {
                        jump(context);
                        Log.d(TAG,"AdViewSpreadManager:onAdFailed"+placementId);
                    }

                    @Override
                    public void onAdDisplay(String placementId) {
                        Log.d(TAG,"AdViewSpreadManager:onAdDisplay");
                    }

                    @Override
                    public void onAdClose(String placementId) {
                        jump(context);
                        Log.d(TAG,"AdViewSpreadManager:onAdClose");
                    }

                    @Override
                    public void onAdClick(String placementId) {
                        Log.d(TAG,"AdViewSpreadManager:onAdClick");
                    }
                });
    }
    /**
     * Opens the activity whose class name is stored in the string resource "MainActivity", then
     * finishes the splash activity so Back does not return to it. The context must be an Activity.
     */
    private void jump(Context context) {
        Intent intent = new Intent();
        Resources resource=context.getResources();
        int mainActivityId = resource.getIdentifier("MainActivity", "string",context.getPackageName());
        intent.setClassName(context, context.getString(mainActivityId));
        context.startActivity(intent);
        ((Activity) context).finish();
    }


    @Override
    public void videoRequest(Context context, String[] keySet, String key) {
        AdViewVideoManager.getInstance(context).init(initConfig, keySet);
        AdViewVideoManager.getInstance(context).requestAd(context, key, new AdViewVideoListener() {
            @Override
            public void onAdRecieved(String placementId) {
                Log.e(TAG,"onAdRecieved");
            }

            @Override
            public void onAdPlayStart(String placementId) {
                Log.e(TAG,"onAdPlayStart");
            }

            @Override
            public void onAdPlayEnd(String placementId, Boolean canClose) {
                Log.e(TAG,"onAdPlayEnd");
            }

            @Override
            public void onAdFailed(String placementId) {
                Log.e(TAG,"onAdFailed");

            }

            @Override
            public void onAdClose(String placementId) {
                Log.e(TAG,"onAdClose");

            }
        });
    }

    @Override
    public void videoDisplay(final Activity context, String[] keySet, final String key) {
        // Plays through OneWay, which is set up in initVedio.
        OnewaySdk.showAdVideo(context);
    }



    @Override
    public void initVedio(final Activity context, final SuperADPayListener superADPayListener){
        // The OneWay key comes from WELRETIA_ONEWAY_APPID and may be null.
        String key = ADTools.getKeyViedio(context);
        Log.d(TAG,"OneWay的key="+key);
        OnewaySdk.init(context, key, new OnewaySdkListener() {
            @Override
            public void onSdkError(OnewaySdkError onewaySdkError, String msg) {
                Log.i(TAG, "onSdkError : " + msg+onewaySdkError);
                // An SDK error is reported to the caller as a failed result.
                superADPayListener.ADpayResult(false,"onSdkError");
            }

            @Override
            public void onAdStart(String placementId) {
                Log.i(TAG, "onAdStart placementID = " + placementId);

            }

            @Override
            public void onAdReady(String placementId) {
                Log.i(TAG, "onAdReady placementID = " + placementId);


            }

            @Override
            public void onAdFinish(String placementId, OnewayVideoFinishType onewayVideoFinishType) {
                Log.d(TAG, "onAdFinish placementID = " + placementId + " onewayVideoFinishType : " + onewayVideoFinishType.toString());
                // Only a COMPLETED finish grants the result; any other finish type shows a toast
                // and the listener is never called.
                if(onewayVideoFinishType.toString().equals("COMPLETED")){
                    superADPayListener.ADpayResult(true,"onAdFinish");
                    Log.d(TAG,"广告显示完毕");
                }else {
                    Toast.makeText(context,"视频加载失败，请重试",Toast.LENGTH_LONG).show();
                }
            }
        });
        Log.d(TAG,"init success");
    }


    /**
     * Forwards the video result to the Unity object objectName by calling its method ADpayResult
     * with JSON such as {"result":true,"failReason":"onAdFinish"}.
     */
    @Override
    public void initVedioForUnity(final Activity context,final String objectName){
        try {
            ADManager.getInstance().initVedio(context, new SuperADPayListener() {
                @Override
                public void ADpayResult(boolean result, String failReason) {
                    JSONObject jsonObject = new JSONObject();
                    String callbackmsg = null;
                    try {
                        jsonObject.put("result", result);
                        jsonObject.put("failReason",failReason);
                        callbackmsg = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If building the JSON failed, callbackmsg is still null when it is sent.
                    UnityPlayer.UnitySendMessage(objectName, "ADpayResult", callbackmsg);
                    Log.d(TAG, "result:" + result);
                    Log.d(TAG, "failReason:" + failReason);
                    Log.d(TAG, "payForUnity callback message = " + callbackmsg);
                }
            });
        } catch (ADMultiInitException e) {
            e.printStackTrace();
        }
    }
}
