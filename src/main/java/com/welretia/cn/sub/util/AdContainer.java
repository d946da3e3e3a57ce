package com.welretia.cn.sub.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;

/**
 * The interstitial's content: child 0 is a layout of the ad's size holding the ad (a clickable
 * layout, id 20001, for images; a frame, id 20004, with a web view, id 20005, for HTML) and a
 * close button (id 10006).
 */
public class AdContainer extends RelativeLayout {
    private final RelativeLayout mainLayout;
    private final LinearLayout layout;
    private final RelativeLayout htmlFrame;
    private final WebView webView;
    private final ImageView closeButton;

    public AdContainer(Context context, AdRequest request, AdData ad) {
        super(context);
        mainLayout = new RelativeLayout(context);
        layout = new LinearLayout(context);
        layout.setId(20001);
        layout.setGravity(Gravity.CENTER);
        htmlFrame = new RelativeLayout(context);
        htmlFrame.setId(20004);
        webView = new WebView(context);
        webView.setId(20005);
        htmlFrame.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeButton = new ImageView(context);
        closeButton.setId(10006);
        closeButton.setBackgroundDrawable(AdUtils.assetDrawable("/assets/close_ad_btn.png"));
        addView(mainLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** {width, height} of a width x height ad scaled to fit in 90% of the screen. */
    public int[] computeSize(int width, int height) {
        int[] screen = AdUtils.getScreenSize(getContext(), false);
        if (width <= 0 || height <= 0) {
            return new int[]{screen[0] * 9 / 10, screen[1] * 9 / 10};
        }
        double scale = Math.min(screen[0] * 0.9 / width, screen[1] * 0.9 / height);
        return new int[]{(int) (width * scale), (int) (height * scale)};
    }

    /** Lays the ad out at size: adMode 4 the HTML web view, 2 the image at imagePath, others an empty layout for createWebView. */
    public void layoutAd(int[] size, String imagePath, boolean closable, String title, String text, int adMode, Object extra, Object extra2) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (adMode == 4) {
            mainLayout.addView(htmlFrame, params);
        } else {
            if (adMode == 2 && imagePath != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                layout.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            mainLayout.addView(layout, params);
        }
        if (closable) {
            int side = Math.max(size[0], size[1]) / 12;
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(side, side);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, adMode == 4 ? 20004 : 20001);
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, adMode == 4 ? 20004 : 20001);
            mainLayout.addView(closeButton, closeParams);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    /** A web view (id 20006) filling the image layout, for the image page. */
    public WebView createWebView() {
        WebView view = new WebView(getContext());
        view.setId(20006);
        layout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }
}
