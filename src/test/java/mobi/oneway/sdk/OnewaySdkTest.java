package mobi.oneway.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.welretia.adserver.AdServer;
import com.welretia.testing.Await;
import com.welretia.testing.TestServer;

import java.util.ArrayList;
import java.util.List;

import mobi.oneway.sdk.port.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class OnewaySdkTest {
    private final List<String> calls = new ArrayList<>();
    private final OnewaySdkListener listener = new OnewaySdkListener() {
        public void onSdkError(OnewaySdkError error, String message) { calls.add("error " + error); }
        public void onAdStart(String placementId) { calls.add("start " + placementId); }
        public void onAdReady(String placementId) { calls.add("ready " + placementId); }
        public void onAdFinish(String placementId, OnewayVideoFinishType type) { calls.add("finish " + placementId + " " + type); }
    };
    private AdServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        host = Robolectric.setupActivity(Activity.class);
        TestServer.restartOneWay();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the UI thread until n callbacks have come (the SDK's threads post them there). */
    private String await(int n) {
        Await.await(() -> calls.size() >= n);
        return calls.toString();
    }

    private ActivityController<AdShowActivity> show() throws InterruptedException {
        OnewaySdk.showAdVideo(host);
        Intent intent = null;
        for (int i = 0; i < 1000 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(host).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertArrayEquals(new String[]{"videoplayer"}, intent.getStringArrayExtra("views"));
        return Robolectric.buildActivity(AdShowActivity.class, intent).setup();
    }

    @Test
    public void initPlaysTheCampaignVideoToTheEnd() throws Exception {
        OnewaySdk.init(host, "oneway-example", listener);
        assertEquals("[ready rewarded_video]", await(1));

        ActivityController<AdShowActivity> ad = show();
        ShadowVideoView video = shadowOf(Player.getVideoPlayerView());
        assertEquals(server.baseUrl() + "/files/oneway-video.mp4", video.getVideoURIString());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("[ready rewarded_video, start rewarded_video, finish rewarded_video COMPLETED]", await(3));
        assertTrue(ad.get().isFinishing());

        // the placement stays ready; Back leaves the next show before its end, also when the last
        // ad activity is destroyed only after the next one has come
        ActivityController<AdShowActivity> last = ad;
        ad = show();
        last.pause().stop().destroy();
        ad.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[ready rewarded_video, start rewarded_video, finish rewarded_video COMPLETED, "
                + "start rewarded_video, finish rewarded_video SKIPPED]", await(5));
        assertTrue(ad.get().isFinishing());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        OnewaySdk.init(host, "", listener);
        assertEquals("[error INVALID_ARGUMENT]", calls.toString());
        OnewaySdk.setListener(listener);
        OnewaySdk.showAdVideo(host);
        assertEquals("[error INVALID_ARGUMENT, error NOT_INITIALIZED]", await(2));

        AdServer gone = AdServer.start();
        gone.stop();
        TestServer.setMetaData("WELRETIA_ONEWAY_SERVER", gone.baseUrl());
        OnewaySdk.init(host, "oneway-example", listener);
        assertEquals("[error INVALID_ARGUMENT, error NOT_INITIALIZED, error INITIALIZE_FAILED]", await(3));

        TestServer.setMetaData("WELRETIA_ONEWAY_SERVER", server.baseUrl());
        TestServer.restartOneWay();
        calls.clear();
        OnewaySdk.init(host, "oneway-example", listener);
        await(1);
        OnewaySdk.showAdVideo(host, "no-such-placement");
        assertEquals("[ready rewarded_video, error SHOW_ERROR]", await(2));
    }
}
