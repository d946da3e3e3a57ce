/*
 * Robolectric tests of the rules under banners: the size code a NativeAdView is built with, how
 * each creative kind becomes views, impression reporting for a banner attached before its ad, and
 * falling through to the next ration on no fill. nativeAd and exchangeAd each build a view, attach
 * the shared callback and block until onReceivedAd has added one more ad to received. Because of
 * that, consecutive calls each wait for their own ad. Only onReceivedAd records anything; the
 * other callbacks are empty.
 */
package com.welretia.cn.adapters;

import static com.welretia.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretia.ad.ADManager;
import com.welretia.adserver.AdServer;
import com.welretia.cn.AdViewLayout;
import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.ad.NativeAdView;
import com.welretia.cn.sub.ad2.BannerAdView;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.testing.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the banners: size codes, creative kinds, moving on after no fill. */
@RunWith(RobolectricTestRunner.class)
public class BannerRulesTest {
    private AdServer server;
    private Activity game;
    private final List<AdBase> received = new ArrayList<>();
    private final AdBidCallback callback = new AdBidCallback() {
        public void onReceivedAd(AdBase ad) { received.add(ad); }
        public void onConnectFailed(AdBase ad, String error) { }
        public void onDisplayed(AdBase ad) { }
        public void onAdClicked(AdBase ad) { }
        public void onAdClosedByUser(AdBase ad) { }
        public void onAdReady(AdBase ad) { }
        public void onAdNotifyCustomCallback(ViewGroup group, int delay, int show) { }
        public void onAdClose(AdBase ad) { }
    };

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        game = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdBase nativeAd(int sizeCode) throws Exception {
        NativeAdView view = new NativeAdView(game, "demo-bid-banner", 998, sizeCode);
        view.setAdCallback(callback);
        // The count is taken before the request so the wait ends on this view's ad, not on one
        // already in the list.
        int n = received.size();
        assertTrue(await(() -> received.size() > n));
        return view;
    }

    private BannerAdView exchangeAd() throws Exception {
        String host = server.baseUrl().substring("http://".length());
        BannerAdView view = new BannerAdView(game, "demo-exchange", host, 996, 0xffffffff, 0xff000000, "Ad", 0, false);
        view.setAdCallback(callback);
        int n = received.size();
        assertTrue(await(() -> received.size() > n));
        return view;
    }

    @Test
    public void sizeCodesAskForTheirBannerSize() throws Exception {
        float density = game.getResources().getDisplayMetrics().density;
        // Each pair is a size code and its expected height in dp. The height is scaled by density
        // and truncated, so at density 1.5 code 2 expects 112 px and code 3 expects 135 px.
        int[][] codes = {{2, 75}, {3, 90}};
        String[] ads = {"bid-image-480", "bid-image-728"};
        for (int i = 0; i < codes.length; i++) {
            AdBase view = nativeAd(codes[i][0]);
            assertEquals((int) (codes[i][1] * density), view.getLayoutParams().height);
            assertEquals(ads[i], view.adData.getAdId());
        }
        // The code-3 size is sent in pixels in the as parameter. At density 2.0 this line would
        // read &as=1456x180&.
        assertTrue(server.log.stream().anyMatch(l -> l.contains("&as=" + (int) (728 * density) + "x" + (int) (90 * density) + "&")));
    }

    @Test
    public void eachCreativeKindIsBuiltItsWay() throws Exception {
        // BID: image (0) in a web page, HTML (4) in the renderer, icon and text (1) with the {keyword} coloured
        assertTrue(nativeAd(0).findViewById(10001) instanceof WebView);
        assertTrue(nativeAd(0).findViewById(20003) instanceof WebView);
        AdBase text = nativeAd(0);
        assertEquals("Race the sky today", ((TextView) text.findViewById(10002)).getText().toString());
        // nusoap: image and title (1), image (2), HTML (4)
        BannerAdView withTitle = exchangeAd();
        assertNotNull(((BitmapDrawable) ((ImageView) withTitle.getChildAt(0)).getDrawable()).getBitmap());
        // Line breaks in the shown title are stripped before comparing.
        assertEquals("Build your own island city", ((TextView) withTitle.getChildAt(1)).getText().toString().replace("\n", ""));
        assertTrue(exchangeAd().getChildAt(0) instanceof ImageView);
        assertTrue(exchangeAd().getChildAt(0) instanceof WebView);
    }

    @Test
    public void aBannerOnScreenBeforeItsAdArrivesLaysOutAndReportsTheAd() throws Exception {
        String host = server.baseUrl().substring("http://".length());
        BannerAdView view = new BannerAdView(game, "demo-exchange", host, 996, 0xffffffff, 0xff000000, "Ad", 0, false);
        view.setAdCallback(callback);
        // The view is attached with wrap-content size before its ad arrives. The impression post
        // with imp=1 must still follow once the ad is in place.
        game.addContentView(view, new ViewGroup.LayoutParams(-2, -2));
        assertTrue(await(() -> !received.isEmpty()));
        String shown = "POST /nusoap/nusoap_agent2.php appId=demo-exchange&adId=" + view.adData.getAdId() + "&clk=0&imp=1";
        assertTrue(await(() -> server.log.stream().anyMatch(l -> l.startsWith(shown))));
    }

    @Test
    public void noFillMovesOnToTheNextRation() throws Exception {
        ADManager.getInstance().init(game);
        ADManager.getInstance().bannerDisplay(game, new String[] {"bannerfill"}, "bannerfill", "1");
        AdViewLayout layout = (AdViewLayout) game.findViewById(android.R.id.content).findViewWithTag("bannerfill");
        assertTrue(await(() -> layout.getChildAt(0) instanceof BannerAdView));
        // The first ration asks network 998 with aid nofill-bid. The freq report for type 998 and
        // the BannerAdView that finally fills the layout show the manager moved on to the next
        // ration.
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("POST /bid/998") && l.contains("&aid=nofill-bid&")));
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("GET /adview/report?event=freq&suffix=_banner&key=bannerfill&type=998")));
    }
}
