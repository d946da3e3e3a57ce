/*
 * Drives interstitial ads end to end against a local server that is started afresh for each test.
 * Each test initialises ADManager on a Robolectric activity and requests one place. It then polls
 * with await until the listener's logged callbacks and the server's request log show the expected
 * events. The display type and control mode are written into the shared configuration after
 * instlDisplay returns, and the tests rely on them taking effect when the ad arrives later.
 */
package com.welretia.cn.screen.interstitial;

import static com.welretia.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.ad.ADManager;
import com.welretia.adserver.AdServer;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.manager.AdViewInstlManager;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.cn.sub.ad.a;
import com.welretia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The interstitial through ADManager.instlDisplay, on the BID view (998) and the nusoap view (995). */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * Its log holds one string per request served, which served() searches.
     */
    private AdServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // TestServer.start also points the host's meta-data at this server, so the SDK initialised
        // later in display() talks to it.
        server = TestServer.start();
        game = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Stopping here means the next test's server starts with an empty log.
        server.stop();
    }

    /** What the game's interstitial listener heard (ADViewLoader logs "inst onAd..."). */
    private static List<String> heard() {
        // Only messages starting with "inst " are kept, and those 5 characters are cut off, so
        // "inst onAdClick" becomes "onAdClick". Log order is kept, and the tests compare it
        // exactly.
        return ShadowLog.getLogsForTag("ADViewLoader").stream().filter(l -> l.msg.startsWith("inst "))
                .map(l -> l.msg.substring(5)).collect(Collectors.toList());
    }

    private boolean served(String part, String part2) {
        // Both fragments must be in the same logged request, for example the track path together
        // with ev=imp; matches spread over two different requests do not count.
        return server.log.stream().anyMatch(l -> l.contains(part) && l.contains(part2));
    }

    /** Requests the place's interstitial; mode is applied before the ad is asked for. */
    private void display(String key, InitConfiguration.InstlDisplayType type, InitConfiguration.InstlControlMode control) {
        ADManager.getInstance().init(game);
        // The key is both the only entry in the id array and the place to show.
        ADManager.getInstance().instlDisplay(game, new String[] {key}, key);
        // A null type leaves the default display style, which the first test expects to fill the
        // screen.
        AdViewManager.getConfiguration().instlDisplayType = type;
        AdViewManager.getConfiguration().instlControlMode = control;
    }

    private static void tap(View view) {
        // Down and up at the same point (20, 20), 50 ms apart, so the view receives a complete
        // tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void bidInterstitialShowsFullScreenAndATapIsReported() throws Exception {
        display("instl-bid", null, InitConfiguration.InstlControlMode.UNSPECIFIED);
        assertTrue(await(() -> heard().contains("onAdDisplay")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The parent's width of MATCH_PARENT is what marks this display as full screen.
        View ad = dialog.findViewById(20001);
        assertTrue(ad.getParent() instanceof a);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) ad.getParent()).getLayoutParams().width);
        // The impression tracker fires only after showing, so it is awaited. The bid POST happened
        // before the display, so a plain check is enough for it.
        assertTrue(await(() -> served("/bid/track", "ev=imp")));
        assertTrue(served("POST /bid/998", "an=Welretia+example&"));
        // One tap should report the click, dismiss the dialog and open the landing page.
        tap(ad);
        assertTrue(await(() -> served("/bid/track", "ev=click") && heard().contains("onAdDismiss")));
        // ADViewLoader's onAdRecieved shows the ad first and logs after
        assertEquals(Arrays.asList("onAdDisplay", "onAdRecieved", "onAdClick", "onAdDismiss"), heard());
        assertFalse(dialog.isShowing());
        // The click opens the landing page as an activity whose data URL is under the server's
        // files path.
        Intent page = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/files/landing.html", page.getDataString());
    }

    @Test
    public void nusoapInterstitialShowsAsDialogAndATapIsReported() throws Exception {
        display("instl-direct", null, InitConfiguration.InstlControlMode.UNSPECIFIED);
        // the app may ask for the view at any time, also before the ad has come
        assertTrue(await(() -> {
            // Asking for the view on every poll, before the ad has come too, must not stop the
            // automatic display.
            AdViewInstlManager.getInstance(game).getInstlView("instl-direct");
            return heard().contains("onAdDisplay");
        }));
        // The nusoap request is a POST whose body carries adType 995, unlike the BID path's
        // /bid/998.
        assertTrue(served("POST /nusoap/nusoap_agent1_test.php", "<adType>995</adType>"));
        assertTrue(await(() -> served("/nusoap/nusoap_agent2.php", "imp=1")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Here the click goes through performClick, without any touch events.
        dialog.findViewById(20001).performClick();
        assertTrue(await(() -> served("/nusoap/nusoap_agent2.php", "clk=1") && heard().contains("onAdDismiss")));
        assertEquals(Arrays.asList("onAdDisplay", "onAdRecieved", "onAdClick", "onAdDismiss"), heard());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogModeShowsTheAdAtItsSizeAndTheCloseButtonDismisses() throws Exception {
        display("instl-bid", InitConfiguration.InstlDisplayType.DIALOG_MODE, InitConfiguration.InstlControlMode.UNSPECIFIED);
        assertTrue(await(() -> heard().contains("onAdDisplay")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In dialog mode the ad's container must be exactly as wide as the inner view, not the
        // screen.
        View ad = (View) dialog.findViewById(20001).getParent();
        assertEquals(ad.findViewById(20001).getLayoutParams().width, ad.getLayoutParams().width);
        // Tapping view 10006 inside the container must dismiss without counting as an ad click, so
        // neither onAdClick nor an ev=click request may appear.
        tap(ad.findViewById(10006));
        assertTrue(await(() -> heard().contains("onAdDismiss")));
        assertFalse(dialog.isShowing());
        assertFalse(heard().contains("onAdClick"));
        assertFalse(served("/bid/track", "ev=click"));
    }

    @Test
    public void userControlLeavesShowingAndReportingToTheApp() throws Exception {
        display("instl-bid", null, InitConfiguration.InstlControlMode.USERCONTROL);
        assertTrue(await(() -> heard().contains("onAdRecieved")));
        // With USERCONTROL no dialog is created; the app fetches the view and places it itself.
        assertNull(ShadowDialog.getLatestDialog());
        AdViewInstlManager instl = AdViewInstlManager.getInstance(game);
        View ad = instl.getInstlView("instl-bid");
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(ad);
        // Each report must reach both the bid tracker and the adview report endpoint, as awaited
        // below.
        instl.reportImpression("instl-bid");
        instl.reportClick("instl-bid");
        assertTrue(await(() -> served("/bid/track", "ev=imp") && served("/bid/track", "ev=click")
                && served("/adview/report", "event=show") && served("/adview/report", "event=click")));
        // Here received comes first, display and click follow the app's own reports, and no
        // dismiss is heard.
        assertEquals(Arrays.asList("onAdRecieved", "onAdDisplay", "onAdClick"), heard());
        instl.destoryInstlView("instl-bid");
        // Destroying the view detaches it from the app's content layout.
        assertNull(ad.getParent());
        // the nusoap view too stays the app's to fetch, although showAd was called on arrival
        display("instl-direct", null, InitConfiguration.InstlControlMode.USERCONTROL);
        // Counting two onAdRecieved tells the second place's arrival apart from the first's.
        assertTrue(await(() -> Collections.frequency(heard(), "onAdRecieved") == 2));
        assertNotNull(instl.getInstlView("instl-direct"));
    }
}
