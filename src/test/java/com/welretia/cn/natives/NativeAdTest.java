/*
 * Robolectric tests of native ads requested through AdViewNativeManager. They check the
 * NativeAdInfo fields parsed for two ads, the server reports after display and click on one item,
 * failure for an unknown key or no fill, and the clamping of the requested count. request inits
 * the manager with UpdateMode.EVERYTIME for one key, asks for count ads and waits until a listener
 * callback is recorded. ads keeps the list from the last onAdRecieved. Reports are checked by
 * counting server log lines that start with a given prefix.
 */
package com.welretia.cn.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.welretia.adserver.AdServer;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.interfaces.AdViewNativeListener;
import com.welretia.cn.manager.AdViewNativeManager;
import com.welretia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Native ads through AdViewNativeManager, the 998 adapter and the loader sub.b.a. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private AdServer server;
    private Activity app;
    private final List<String> heard = new ArrayList<>();
    private List<NativeAdInfo> ads;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The manager is initialised in EVERYTIME mode on every call, so each request starts from the
     * key's config as served.
     */
    private void request(String key, int count) {
        AdViewNativeManager m = AdViewNativeManager.getInstance(app);
        m.init(new InitConfiguration.Builder(app).setUpdateMode(InitConfiguration.UpdateMode.EVERYTIME).build(), new String[] {key});
        m.requestAd(app, key, count, new AdViewNativeListener() {
            public void onAdRecieved(String k, List list) {
                heard.add("recieved " + k);
                ads = list;
            }
            public void onAdFailed(String k) {
                heard.add("failed " + k);
            }
            public void onAdStatusChanged(String k, int status) { }
        });
        waitFor(() -> !heard.isEmpty());
    }

    /**
     * This polls up to 300 times, idling the main looper and sleeping 20 ms between checks, so it
     * waits about 6 s at most. It does not fail on timeout, leaving that to the assertions after
     * it. It idles once more at the end so posted callbacks have run.
     */
    private void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long logged(String prefix) {
        return server.log.stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    public void twoAdsAskedForAConfiguredKeyReachTheListenerAsNativeAdInfos() {
        request("demo", 2);
        assertEquals("[recieved demo]", heard.toString());
        assertEquals(2, ads.size());
        assertEquals("Sky Racer", ads.get(0).getTitle());
        assertEquals("Race through the clouds", ads.get(0).getDescription());
        assertEquals(server.baseUrl() + "/files/native-1.png", ads.get(0).getImageUrl());
        assertEquals(640, ads.get(0).getImageWidth());
        assertEquals(server.baseUrl() + "/files/native-icon.png", ads.get(0).getIconUrl());
        assertEquals(72, ads.get(0).getIconHeight());
        assertEquals("Farm Days", ads.get(1).getTitle());
        assertEquals(server.baseUrl() + "/files/native-2.png", ads.get(1).getImageUrl());
        // The count 2 travels in the bid body as ac=2, and a single bid request serves both ads.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("POST /bid/998") && l.contains("aid=demo-bid-native") && l.contains("ac=2&")).count());
        // The sreq report can arrive after the ads, so the test waits for it before counting both
        // reports.
        waitFor(() -> logged("GET /adview/report?event=sreq&suffix=_native&key=demo") == 1);
        assertEquals(1, logged("GET /adview/report?event=req&suffix=_native&key=demo"));
        assertEquals(1, logged("GET /adview/report?event=sreq&suffix=_native&key=demo"));
    }

    @Test
    public void displayAndClickOnAnItemReachTheServerReports() {
        request("demo", 2);
        View view = new View(app);
        // Only item 1 is displayed and clicked. Its tracking calls use adId native-farm, and none
        // use item 0's native-racer.
        ads.get(1).onDisplay(view);
        ads.get(1).onClick(view);
        String track = "GET /bid/track?aid=demo-bid-native&adId=native-farm&ev=";
        waitFor(() -> logged(track + "click") == 1 && logged("GET /adview/report?event=click") == 1);
        assertEquals(1, logged(track + "imp"));
        assertEquals(1, logged("GET /adview/report?event=show&suffix=_native&key=demo&type=998&name=bid&adId=demo-bid-native"));
        assertEquals(1, logged(track + "click"));
        assertEquals(1, logged("GET /adview/report?event=click&suffix=_native&key=demo&type=998&name=bid&adId=demo-bid-native"));
        assertEquals(0, logged("GET /bid/track?aid=demo-bid-native&adId=native-racer"));
    }

    @Test
    public void anUnknownKeyOrNoFillGivesOnAdFailedAndCountsOutsideOneToFiveAskForOne() {
        request("nokey", 2);
        assertEquals("[failed nokey]", heard.toString());
        // An unknown key fails before any bid request is sent.
        assertEquals(0, logged("POST /bid/"));

        heard.clear();
        request("nofill", 2);
        assertEquals("failed nofill", heard.get(0));
        assertTrue(logged("POST /bid/998") >= 1);

        heard.clear();
        // A count of 9 is outside 1 to 5, so a single ad is asked for with ac=1 and one is
        // returned.
        request("demo", 9);
        assertEquals(1, ads.size());
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("POST /bid/998") && l.contains("ac=1&")).count());
    }
}
