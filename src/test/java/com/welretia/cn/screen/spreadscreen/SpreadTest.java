/*
 * Tests splash ads shown into a RelativeLayout inside a fresh activity, against the local server.
 * Simulated time is advanced with pass(), which idles the main looper for whole seconds. Network
 * work is waited for with await(). heard() matches callbacks logged under ADViewLoader with the
 * AdViewSpreadManager: prefix, and jumped() checks that the splash started the next activity and
 * is finishing. Each newSplash re-initialises ADManager, which the failure test uses to pick up a
 * changed server address.
 */
package com.welretia.cn.screen.spreadscreen;

import static com.welretia.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretia.ad.ADManager;
import com.welretia.adserver.AdServer;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.manager.AdViewSpreadManager;
import com.welretia.cn.sub.ad.SpreadAdView;
import com.welretia.cn.sub.callback.AdBidCallback;
import com.welretia.testing.TestServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The splash through spreadScreenDisplay (network 998, SpreadAdView): the place "demo" gets an image
 * shown 1 s + 5 s; the activity named by the string resource MainActivity follows.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadTest {
    private AdServer server;
    private Activity splash;
    /**
     * newSplash replaces this, so label() and findViewById always look inside the latest splash.
     */
    private RelativeLayout container;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        splash = newSplash();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity newSplash() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        container = new RelativeLayout(activity);
        activity.setContentView(container);
        // Runs after TestServer.start in setUp, so the SDK sees the current server address.
        ADManager.getInstance().init(activity);
        return activity;
    }

    private static void pass(int seconds) {
        // Runs timers that fall due within the simulated seconds; background threads are not
        // waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean heard(String event) {
        return ShadowLog.getLogsForTag("ADViewLoader").stream().anyMatch(l -> l.msg.startsWith("AdViewSpreadManager:" + event));
    }

    private boolean served(String start) {
        // Matches the start of the logged request, method included, for example "GET
        // /bid/track?...".
        return server.log.stream().anyMatch(l -> l.startsWith(start));
    }

    private boolean jumped(Activity activity) {
        // Both a started activity of that class and finish() are required, so a splash that opened
        // the next screen but stayed would fail.
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals("com.welretia.example.ExampleActivity")
                && activity.isFinishing();
    }

    private TextView label() {
        return (TextView) container.findViewById(70008);
    }

    private void show(String key) throws InterruptedException {
        ADManager.getInstance().spreadScreenDisplay(splash, new String[] {key}, key, container);
        // Returns only once the ad has been received, so the tests can inspect the views at once.
        assertTrue(await(() -> heard("onAdRecieved")));
    }

    @Test
    public void theSplashFillsTheContainerThenMainActivityOpens() throws Exception {
        show("demo");
        // The request is a POST to /bid/998 with sizeType=4 and a body carrying the package, app
        // name and ad id.
        assertTrue(served("POST /bid/998?sizeType=4 bi=com.welretia.example&an=Welretia+example&aid=demo-bid-spread"));
        ImageView image = (ImageView) container.findViewById(70001);
        // The image bitmap is scaled to the display width.
        assertEquals(splash.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(image.isShown());
        // The count starts at 6 s: the 1 s delay plus the 5 s countdown.
        assertEquals("6s 跳过", label().getText().toString());
        assertTrue(heard("onAdDisplay")); // CPC (the default): shown counts at once
        assertTrue(await(() -> served("GET /bid/track?aid=demo-bid-spread&adId=bid-spread-image&ev=imp")
                && served("GET /adview/report?event=show&suffix=_spread&key=demo")));
        // Five seconds in, the splash is still up; the sixth second reaches the total and closes
        // it.
        pass(5);
        assertFalse(heard("onAdClose"));
        pass(1);
        assertTrue(heard("onAdClose"));
        assertTrue(jumped(splash));
    }

    @Test
    public void aFailedRequestJumpsToo() throws Exception {
        String[] keys = {"nofill"};
        ADManager.getInstance().spreadScreenDisplay(splash, keys, "nofill", container);
        assertTrue(await(() -> heard("onAdFailed")));
        // The failing place still sends its bid request before failing, and then the splash moves
        // on.
        assertTrue(served("POST /bid/998?sizeType=4 bi=com.welretia.example&an=Welretia+example&aid=nofill-spread"));
        assertTrue(jumped(splash));
        // no server: the place's config is kept, the ad request gets no answer
        AdServer gone = AdServer.start();
        gone.stop();
        TestServer.setMetaData("WELRETIA_ADVIEW_SERVER", gone.baseUrl());
        splash.getSharedPreferences("sp_spread_info", 0).edit().clear().commit();
        // Clearing the log means the next heard("onAdFailed") can only match the second attempt.
        ShadowLog.clear();
        splash = newSplash();
        ADManager.getInstance().spreadScreenDisplay(splash, keys, "nofill", container);
        assertTrue(await(() -> heard("onAdFailed")));
        assertTrue(jumped(splash));
    }

    @Test
    public void aSplashWhoseServerNeverAnswersClosesAfter3s() throws Exception {
        // The socket is bound but never accepts, so connections wait in its backlog of 50 and no
        // reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TestServer.setMetaData("WELRETIA_ADVIEW_SERVER", "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
            List<String> heard = new ArrayList<>();
            // The view is built directly, without the manager; a dynamic proxy records the name of
            // each callback it receives.
            new SpreadAdView(splash, "demo-bid-spread", container, 998).setAdCallback((AdBidCallback) Proxy.newProxyInstance(
                    AdBidCallback.class.getClassLoader(), new Class<?>[] {AdBidCallback.class}, (p, m, a) -> heard.add(m.getName())));
            // Four simulated seconds pass the 3 s limit; onAdClose must be the only callback, with
            // no failure or receipt.
            pass(4);
            assertEquals(Arrays.asList("onAdClose"), heard);
        }
    }

    @Test
    public void aDestroyedSplashCallsNoMore() throws Exception {
        show("demo");
        // The id is the place key plus the _spread suffix that the show report also carries.
        AdViewSpreadManager.getInstance(splash).destroySpread("demo_spread");
        // Seven seconds is past the 6 s close, so any close heard here would come from the
        // destroyed splash.
        pass(7);
        assertFalse(heard("onAdClose"));
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void aFloatingLogoSitsAboveTheCentredLogoStripAtItsScale() {
        RelativeLayout root = new RelativeLayout(splash);
        container.addView(root);
        new com.welretia.cn.sub.util.SpreadAdView(splash).buildLayout(root, splash, 4, 320, 350, 0, true, 5, "/assets/icon_web.png", "", null, null);
        // Idling runs the posted layout work so that positions are set before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View strip = root.findViewById(70004);
        ViewGroup parent = (ViewGroup) strip.getParent();
        // The logo is taken to be the last child added to the strip's parent.
        View logo = parent.getChildAt(parent.getChildCount() - 1);
        // Its bottom meeting the strip's top means it sits directly above the strip.
        assertEquals(strip.getTop(), logo.getBottom());
        assertEquals(80, logo.getWidth()); // 32 px at 2.5x, as at density 3
    }

    @Test
    public void theSkipLabelCountsDownAfterTheDelayAndClosesAtOnce() throws Exception {
        show("demo");
        // During the 1 s delay the skip label stays hidden.
        assertEquals(View.GONE, label().getVisibility());
        pass(1);
        assertEquals(View.VISIBLE, label().getVisibility());
        // After one second it reads 5s, the 6 s total less the second that has passed.
        assertEquals("5s 跳过", label().getText().toString());
        long now = SystemClock.uptimeMillis();
        // A tap on the label closes the splash at once, without waiting for the countdown.
        label().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        label().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard("onAdClose"));
        assertTrue(jumped(splash));
    }

    @Test
    public void cpmReportsTheDisplayOnlyAfterTheDelay() throws Exception {
        ADManager.getInstance().spreadScreenDisplay(splash, new String[] {"demo"}, "demo", container);
        // Set after the request is started but before the ad is received, so the received ad is
        // settled as CPM.
        AdViewManager.getConfiguration().adSpreadSettleType = InitConfiguration.AdSpreadSettleType.SPREAD_CPM;
        assertTrue(await(() -> heard("onAdRecieved")));
        // Under CPM, receipt alone does not count as a display; the display and its impression
        // follow the 1 s delay.
        assertFalse(heard("onAdDisplay"));
        pass(1);
        assertTrue(heard("onAdDisplay"));
        assertTrue(await(() -> served("GET /bid/track?aid=demo-bid-spread&adId=bid-spread-image&ev=imp")));
    }
}
