/*
 * Robolectric tests of banners shown through ADManager.bannerDisplay. They cover a 998 banner's
 * request, impression, click and refresh; a 998 request made while the screen is locked; 996 and
 * 28 banners with their reports and click; and removal by the close button and by
 * ondestroyDisplay. setUp starts the TestServer, makes a plain Activity and calls init before each
 * test. The helpers find the banner layout by its key tag, check the ADViewLoader log and the
 * server log by prefix, and tap views.
 */
package com.welretia.cn.adapters;

import static com.welretia.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welretia.ad.ADManager;
import com.welretia.adserver.AdServer;
import com.welretia.cn.AdViewLayout;
import com.welretia.cn.sub.ad.NativeAdView;
import com.welretia.cn.sub.ad2.BannerAdView;
import com.welretia.testing.TestServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;

/** Banners through bannerDisplay: network 998 (BID, NativeAdView) and 996/28 (nusoap, BannerAdView). */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private AdServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        game = Robolectric.setupActivity(Activity.class);
        ADManager.getInstance().init(game);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static boolean heard(String event) {
        // This is an exact match rather than a prefix check, so an event name does not also match
        // longer messages.
        return ShadowLog.getLogsForTag("ADViewLoader").stream().anyMatch(l -> l.msg.equals(event));
    }

    private boolean served(String start) {
        return server.log.stream().anyMatch(l -> l.startsWith(start));
    }

    private AdViewLayout banner(String key) {
        return (AdViewLayout) ((ViewGroup) game.findViewById(android.R.id.content)).findViewWithTag(key);
    }

    static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        // A down event at (5, 5) followed by an up event 50 ms later forms a tap that the view's
        // click handling sees.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private NativeAdView nativeIn(AdViewLayout layout) {
        // This returns null until the layout's first child is a NativeAdView, so awaits can poll
        // it before the ad arrives.
        return layout.getChildAt(0) instanceof NativeAdView ? (NativeAdView) layout.getChildAt(0) : null;
    }

    @Test
    public void bid998BannerShowsReportsAndRotates() throws Exception {
        ADManager.getInstance().bannerDisplay(game, new String[] {"banner998"}, "banner998", "0");
        AdViewLayout layout = banner("banner998");
        // Position code "0" places the banner at the top centre of the content frame.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
        assertTrue(await(() -> nativeIn(layout) != null && heard("BanneronAdDisplay")));
        NativeAdView first = nativeIn(layout);
        // The bid request is a POST whose body starts with the app's package, its name and the
        // ration's aid.
        assertTrue(served("POST /bid/998?sizeType=5 bi=com.welretia.example&an=Welretia+example&aid=banner-bid"));
        assertTrue(await(() -> served("GET /bid/track?aid=banner-bid&adId=bid-image&ev=imp")));
        assertTrue(served("GET /files/banner-320x50.png"));
        tap(first.findViewById(10001));
        assertTrue(await(() -> heard("onAdClick") && served("GET /bid/track?aid=banner-bid&adId=bid-image&ev=click")));
        // The click opens the landing page through an activity intent, read back from the
        // application shadow.
        assertEquals(server.baseUrl() + "/files/landing.html", shadowOf(game.getApplication()).getNextStartedActivity().getDataString());
        // refreshInterval 2 s: the place's next ad (HTML) replaces this one
        assertTrue(await(() -> nativeIn(layout) != null && nativeIn(layout) != first));
        assertEquals("bid-html", nativeIn(layout).adData.getAdId());
        assertTrue(nativeIn(layout).findViewById(20003) instanceof WebView);
    }

    @Test
    public void aBidBannerAskedForUnderALockedScreenLoadsOnceUnlocked() throws Exception {
        ShadowKeyguardManager keyguard = shadowOf(game.getSystemService(KeyguardManager.class));
        // While the keyguard is locked, the view logs isScreenLocked instead of holding an ad. The
        // ad only arrives after the lock is cleared.
        keyguard.setKeyguardLocked(true);
        NativeAdView view = new NativeAdView(game, "banner-bid", 998, 5);
        assertTrue(await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("isScreenLocked"))));
        keyguard.setKeyguardLocked(false);
        // asked again after a pause (15 s)
        assertTrue(await(() -> view.adData != null));
    }

    @Test
    public void exchange996And28BannersShowTheNusoapAd() throws Exception {
        // Both keys go through the same checks. adId is read from the shown view so its impression
        // report can be matched exactly.
        for (String key : new String[] {"banner996", "banner28"}) {
            ADManager.getInstance().bannerDisplay(game, new String[] {key}, key, "1");
            assertTrue(await(() -> banner(key).getChildAt(0) instanceof BannerAdView));
            String adId = ((BannerAdView) banner(key).getChildAt(0)).adData.getAdId();
            assertTrue(await(() -> served("POST /nusoap/nusoap_agent2.php appId=demo-exchange&adId=" + adId + "&clk=0&imp=1")));
        }
        // The ad itself is fetched by a POST whose body is XML.
        assertTrue(served("POST /nusoap/nusoap_agent1_test.php <?xml"));
        assertTrue(heard("BanneronAdDisplay"));
        BannerAdView ad = (BannerAdView) banner("banner996").getChildAt(0);
        assertEquals("Build your own island city", ((TextView) ad.getChildAt(1)).getText().toString().replace("\n", ""));
        // A click posts clk=1 and imp=0 for the same ad, the reverse of the impression report.
        ad.performClick();
        assertTrue(await(() -> heard("onAdClick") && served("POST /nusoap/nusoap_agent2.php appId=demo-exchange&adId=ex-image-title&clk=1&imp=0")));
    }

    @Test
    public void closeButtonAndOndestroyDisplayRemoveTheBanner() throws Exception {
        ADManager.getInstance().bannerDisplay(game, new String[] {"banner998"}, "banner998", "1");
        assertTrue(await(() -> nativeIn(banner("banner998")) != null && nativeIn(banner("banner998")).findViewById(10006) != null));
        // This tap is the close button. Once BanneronAdClose is logged, no layout tagged banner998
        // is left in the content.
        tap(nativeIn(banner("banner998")).findViewById(10006));
        assertTrue(await(() -> heard("BanneronAdClose")));
        assertNull(banner("banner998"));

        // The app id meta-data is switched to banner996 before the second banner is shown.
        TestServer.setMetaData("WELRETIA_ADVIEW_APPID", "banner996");
        ADManager.getInstance().bannerDisplay(game, new String[] {"banner996"}, "banner996", "1");
        assertTrue(await(() -> banner("banner996").getChildAt(0) instanceof BannerAdView));
        ADManager.getInstance().ondestroyDisplay(game);
        assertNull(banner("banner996"));
    }
}
