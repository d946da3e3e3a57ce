/*
 * Unit tests of shared manager logic, run against the application context. They cover how
 * AdViewInstlManager picks rations and rollovers, when init fetches configs from the server, and
 * how AdEventDispatcher routes events to listeners registered by base key and suffix. ration
 * builds a bare AdRation2 with only type and weight set. Only the config test starts a TestServer;
 * the other two need none.
 */
package com.welretia.cn.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welretia.adserver.AdServer;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.InitConfiguration.UpdateMode;
import com.welretia.cn.interfaces.AdViewBannerListener;
import com.welretia.cn.interfaces.AdViewNativeListener;
import com.welretia.cn.interfaces.AdViewSpreadListener;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdExtra;
import com.welretia.cn.util.obj.AdRation;
import com.welretia.cn.util.obj.AdRation2;
import com.welretia.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under every manager's job: picking a ration, where configs come from, whose listener hears. */
@RunWith(RobolectricTestRunner.class)
public class AdViewManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    private static AdRation2 ration(int type, int weight) {
        AdRation2 r = new AdRation2();
        r.type = type;
        r.weight = weight;
        return r;
    }

    @Test
    public void weightedPickThenRolloversInListOrderWithTheAdFillLast() {
        AdViewInstlManager m = AdViewInstlManager.getInstance(app);
        // Only b carries weight, so the weighted pick returns b.
        AdRation2 a = ration(901, 0), b = ration(902, 100), c = ration(903, 0);
        AdRation place = new AdRation("r_instl", "_instl", Arrays.asList(a, b, c), new AdExtra(), true);
        assertSame(b, m.getRation(place));
        // dispatchMode is static. With it at 1, getRation returns the rations in list order, a
        // then b, and getRollover hands out c and then null.
        AdViewUtil.dispatchMode = 1;
        try {
            assertSame(a, m.getRation(place));
            assertSame(b, m.getRation(place));
            assertSame(c, m.getRollover(place.getRollovers()));
            assertNull(m.getRollover(place.getRollovers()));
        } finally {
            // The mode is reset in finally so it does not carry into other tests when an assertion
            // fails.
            AdViewUtil.dispatchMode = 0;
        }
        // resetRollover adds a fill ration of type 997 with adapter name 997_instl at index 3,
        // after the three given rations. Rollovers then start again from a.
        m.resetRollover(place);
        assertEquals(997, place.getRation().get(3).type);
        assertEquals("997_instl", place.getRation().get(3).adapterClassName);
        assertSame(a, m.getRollover(place.getRollovers()));
    }

    @Test
    public void configsComeFromTheServerOnlyWhenUpdateModeSaysEverytime() throws Exception {
        AdServer server = TestServer.start();
        AdViewInstlManager m = AdViewInstlManager.getInstance(app);
        String[] keys = {"demo"};
        // With EVERYTIME, init asks the server for the demo config with the _instl suffix.
        m.init(new InitConfiguration.Builder(app).setUpdateMode(UpdateMode.EVERYTIME).build(), keys);
        // This blocks until an empty task submitted after init has run on the manager's scheduler.
        // The test treats that point as init's work being done.
        m.getScheduler().submit(() -> { }).get();
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("GET /adview/config?keys=demo&suffix=_instl")).count());
        // The served config holds three rations for demo_instl.
        assertEquals(3, m.getAdRation("demo_instl").getRation().size());

        m.init(new InitConfiguration.Builder(app).setUpdateMode(UpdateMode.DEFAULT).build(), keys);
        m.getScheduler().submit(() -> { }).get();
        // With DEFAULT mode no second fetch is made, so the config request count stays 1. The
        // first ration's adId still comes from the config fetched earlier.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("GET /adview/config")).count());
        assertEquals("demo-bid-instl", m.getAdRation("demo_instl").getRation().get(0).adId);
        server.stop();
    }

    @Test
    public void eventsReachTheListenerRegisteredUnderTheirSuffix() {
        AdViewSpreadManager spread = AdViewSpreadManager.getInstance(app);
        AdViewNativeManager natives = AdViewNativeManager.getInstance(app);
        spread.setAdListener("home", "_spread", new AdViewSpreadListener() {
            public void onAdSpreadNotifyCallback(String key, ViewGroup group, int action, int percent) {
                heard.add("spread notify " + key + " " + action + " " + percent);
            }
            public void onAdRecieved(String key) { }
            public void onAdFailed(String key) { }
            public void onAdDisplay(String key) { }
            public void onAdClose(String key) {
                heard.add("spread close " + key);
            }
            public void onAdClick(String key) { }
        });
        spread.setAdListener("home", "_banner", new AdViewBannerListener() {
            public void onAdReady(String key) { }
            public void onAdFailed(String key) { }
            public void onAdDisplay(String key) { }
            public void onAdClose(String key) {
                heard.add("banner close " + key);
            }
            public void onAdClick(String key) { }
        });
        natives.setAdListener("home", "_native", new AdViewNativeListener() {
            public void onAdRecieved(String key, List ads) {
                heard.add("native " + key + " " + ads);
            }
            public void onAdFailed(String key) { }
            public void onAdStatusChanged(String key, int status) { }
        });
        // One ration stands for the place. Its baseKey "home" together with each suffix decides
        // which registered listener hears an event.
        AdRation2 r = ration(998, 100);
        r.baseKey = "home";
        r.fullKey = "home_spread";
        // Each dispatcher call names the manager it acts for. The spread close reaches the _spread
        // listener, not the _banner one registered under the same base key.
        AdViewManager.AdEventDispatcher dispatcher = new AdViewManager.AdEventDispatcher();
        dispatcher.onAdSpreadNotifyCustom(spread, r, "home_spread", new FrameLayout(app), 1, 2);
        dispatcher.onAdClosed(spread, r, "home_spread");
        // Changing fullKey to home_native sends onAdReturned to the native listener, with the list
        // passed through as given.
        r.fullKey = "home_native";
        dispatcher.onAdReturned(natives, r, "home_native", Arrays.asList("ad1", "ad2"));
        assertEquals("[spread notify home 1 2, spread close home, native home [ad1, ad2]]", heard.toString());
    }
}
