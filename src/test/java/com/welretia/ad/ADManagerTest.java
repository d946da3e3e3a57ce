/*
 * Robolectric tests that drive ADManager the way a host game does: banner init and display, video
 * init and play-through, the result message sent to a Unity receiver, server reporting for a
 * banner, and manifest reads. Each test gets a fresh TestServer and a plain Activity as the game
 * in setUp, and the server is stopped in tearDown. The video tests share playVideo, which waits
 * for the ready log, opens AdShowActivity from the intent the game started and fires the player's
 * completion.
 */
package com.welretia.ad;

import static com.welretia.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.welretia.adserver.AdServer;
import com.welretia.cn.AdViewLayout;
import com.welretia.cn.AdapterRegistry;
import com.welretia.cn.InitConfiguration;
import com.welretia.cn.adapters.AdViewAdapter;
import com.welretia.cn.manager.AdViewManager;
import com.welretia.testing.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.oneway.sdk.AdShowActivity;
import mobi.oneway.sdk.port.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs as the host game calls them through ADManager. */
@RunWith(RobolectricTestRunner.class)
public class ADManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> results = new ArrayList<>();
    /**
     * Each payment callback is stored as one "result reason" string, e.g. "true onAdFinish". Tests
     * compare results.toString(), so both the order and the count of callbacks matter.
     */
    private final SuperADPayListener pay = (result, reason) -> results.add(result + " " + reason);
    private AdServer server;
    private Activity game;

    /** An adapter for a network of this test's own (type 901): it only takes the request. */
    public static class QuietAdapter extends AdViewAdapter {
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        game = Robolectric.setupActivity(Activity.class);
        TestServer.restartOneWay();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean logged(String start) {
        // This matches by prefix on the ADViewLoader tag, so "onAdReady" also matches any longer
        // message that begins with it.
        return ShadowLog.getLogsForTag("ADViewLoader").stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** Shows the OneWay video once ready and lets the player reach its end. */
    private void playVideo() throws Exception {
        assertTrue(await(() -> logged("onAdReady")));
        ADManager.getInstance().videoDisplay(game, new String[] {"demo"}, "demo");
        // videoDisplay only starts an intent. The test waits for that intent and builds
        // AdShowActivity from it itself.
        assertTrue(await(() -> shadowOf(game).peekNextStartedActivity() != null));
        Robolectric.buildActivity(AdShowActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The completion listener is called directly, with a null player, to stand for the video
        // reaching its end.
        shadowOf(Player.getVideoPlayerView()).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void initBuildsTheConfigurationEveryManagerUses() throws Exception {
        ADManager.getInstance().init(game);
        ADManager.getInstance().bannerDisplay(game, new String[] {"demo"}, "demo", "0");
        assertTrue(await(() -> server.log.contains("GET /adview/config?keys=demo&suffix=_banner")));
        InitConfiguration c = AdViewManager.getConfiguration();
        assertSame(InitConfiguration.RunMode.TEST, c.runMode);
        assertSame(InitConfiguration.InstlControlMode.UNSPECIFIED, c.instlControlMode);
        AdViewLayout banner = (AdViewLayout) ((ViewGroup) game.findViewById(android.R.id.content)).findViewWithTag("demo");
        assertNotNull(banner.findViewById(AdViewLayout.CLOSEBTNID));
    }

    @Test
    public void initVedioGetsReadyOnceAndFailsWithoutAnAppId() throws Exception {
        ADManager.getInstance().initVedio(game, pay);
        assertTrue(await(() -> logged("onAdReady")));
        // A second initVedio after a successful one must throw ADMultiInitException. The fail()
        // catches the case where it returns normally.
        try {
            ADManager.getInstance().initVedio(game, pay);
            fail();
        } catch (ADMultiInitException expected) {
            // OneWay would ignore it
        }
        // After a restart with an empty app id in the meta-data, the third initVedio reports
        // failure through the listener instead of throwing. results then holds only that one
        // entry.
        TestServer.setMetaData("WELRETIA_ONEWAY_APPID", "");
        TestServer.restartOneWay();
        ADManager.getInstance().initVedio(game, pay);
        assertEquals("[false onSdkError]", results.toString());
    }

    @Test
    public void videoDisplayPlaysToTheEndAndPays() throws Exception {
        ADManager.getInstance().initVedio(game, pay);
        playVideo();
        assertTrue(await(() -> !results.isEmpty()));
        assertEquals("[true onAdFinish]", results.toString());
    }

    @Test
    public void theResultReachesTheUnityObject() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The receiver's message is looked for on standard output, so that stream is captured with
        // autoflush. The finally block restores the real stream even if an await fails.
        System.setOut(new PrintStream(out, true));
        try {
            ADManager.getInstance().initVedioForUnity(game, "AdReceiver");
            playVideo();
            assertTrue(await(() -> out.toString().contains("UnitySendMessage")));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains(
                "UnitySendMessage(AdReceiver, ADpayResult, {\"result\":true,\"failReason\":\"onAdFinish\"})"));
    }

    @Test
    public void aBannerRequestIsReportedToTheServer() throws Exception {
        File data = tmp.newFolder();
        new File(data, "config").mkdir();
        // This config for key j11 has a single ration of type 901 at weight 100, so that ration is
        // the only choice. Its ad-1 and t-1 values feed the expected requests.
        Files.write(new File(data, "config/j11_banner.json").toPath(),
                "{\"key\":\"j11\",\"rations\":[{\"type\":901,\"weight\":100,\"key\":\"ad-1\",\"trackingId\":\"t-1\"}]}".getBytes());
        // Port 0 lets the server pick a free port, and baseUrl gives the address written into the
        // meta-data.
        AdServer own = AdServer.start(0, data);
        TestServer.setMetaData("WELRETIA_ADVIEW_SERVER", own.baseUrl());
        // The adapter is registered under type plus suffix, "901_banner", so the banner manager
        // finds one for the ration.
        AdapterRegistry.getInstance().register("901_banner", QuietAdapter.class);
        ADManager.getInstance().init(game);
        ADManager.getInstance().bannerDisplay(game, new String[] {"j11"}, "j11", "1");
        assertTrue(await(() -> own.log.stream().anyMatch(l -> l.contains("event=req"))));
        // The tracking call joins key and suffix as j11_banner, while the report sends them as
        // separate fields with an empty name.
        assertTrue(own.log.contains("GET /adview/tracking?id=t-1&key=j11_banner&type=901"));
        assertTrue(own.log.contains("GET /adview/report?event=req&suffix=_banner&key=j11&type=901&name=&adId=ad-1"));
        own.stop();
    }

    @Test
    public void theApplicationClassRunsAndToolsReadTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WelreTiaADApplication);
        assertEquals("demo", ADTools.getKey(game));
        assertEquals("oneway-example", ADTools.getKeyViedio(game));
    }
}
