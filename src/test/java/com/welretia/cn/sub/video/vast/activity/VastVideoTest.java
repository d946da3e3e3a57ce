/*
 * Tests video ads along two paths. One is the game-facing path through ADManager.videoRequest and
 * playVideo, whose callbacks are read from the ADViewLoader log. The other uses AdViewVideoManager
 * directly, with a listener that appends short event names to events. player() fetches the
 * server's demo VAST document, edits its text, parses it, and starts VASTAdActivity from the
 * parsed models alone. Playback is driven by hand through ShadowVideoView by setting a duration,
 * seeking, and firing the prepared, completion and error listeners; tracking requests are read
 * from the server log.
 */
package com.welretia.cn.sub.video.vast.activity;

import static com.welretia.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welretia.ad.ADManager;
import com.welretia.adserver.AdServer;
import com.welretia.cn.sub.video.AdViewVideoInterface;
import com.welretia.cn.sub.video.AdViewVideoManager;
import com.welretia.cn.sub.video.AdviewWebView;
import com.welretia.cn.sub.video.ad.MediaFilePicker;
import com.welretia.cn.sub.video.vast.VastManager;
import com.welretia.cn.sub.video.vast.parser.VastParser;
import com.welretia.testing.TestServer;

import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** AdView video: request, VAST play with tracking, click-through, close; and its failures. */
@RunWith(RobolectricTestRunner.class)
public class VastVideoTest {
    private AdServer server;
    private Activity host;
    /**
     * A copy-on-write list, so the listener can add to it while await polls it from the test
     * thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean hit(String ev) {
        // The trailing & requires the exact event name, not a longer one it is a prefix of.
        return server.log.stream().anyMatch(l -> l.contains("/video/track?ev=" + ev + "&"));
    }

    private long hits(String part) {
        return server.log.stream().filter(l -> l.contains(part)).count();
    }

    /** The player on the demo document as edited, started on its own (no VastManager, as when Android restores it). */
    private VASTAdActivity player(UnaryOperator<String> edit) throws Exception {
        VastParser parser = new VastParser(new MediaFilePicker(host));
        // The \\A delimiter reads the whole response as one string. The edit is applied before
        // parsing, and 0 is the code parse returns for a valid document.
        assertEquals(0, parser.parse(edit.apply(new Scanner(new URL(server.baseUrl() + "/video/vast?posId=video-demo").openStream(), "UTF-8").useDelimiter("\\A").next())));
        // Clearing the static manager makes the activity depend only on the vastModels extra.
        VastManager.instance = null;
        return Robolectric.buildActivity(VASTAdActivity.class, new Intent(host, VASTAdActivity.class).putExtra("vastModels", parser.getModels())).setup().get();
    }

    private AdViewVideoManager request(Context context, String place) throws InterruptedException {
        AdViewVideoManager m = new AdViewVideoManager(context, "app1", place, new AdViewVideoInterface() {
            public void onReceivedVideo(String data) { events.add("received"); }
            public void onFailedReceivedVideo(String msg) { events.add("failed " + msg); }
            public void onVideoStartPlayed() { events.add("start"); }
            public void onVideoClicked() { events.add("click"); }
            public void onVideoFinished() { events.add("end"); }
            public void onVideoClosed() { events.add("close"); }
            public void onPlayedError(String msg) { events.add("error " + msg); }
        }, false);
        // Waits for the first callback; the tests then compare the whole list, so any further
        // callback would show up there.
        assertTrue(await(() -> !events.isEmpty()));
        return m;
    }

    private static boolean called(String callback) {
        // Needs the whole message to be equal, not a prefix.
        return ShadowLog.getLogsForTag("ADViewLoader").stream().anyMatch(l -> l.msg.equals(callback));
    }

    /** From the game's side: ADManager.videoRequest, then the video manager's playVideo. */
    private void requestAndPlay(String key) throws InterruptedException {
        ADManager.getInstance().init(host);
        ADManager.getInstance().videoRequest(host, new String[] {key}, key);
        assertTrue(await(() -> called("onAdRecieved")));
        // Plays through the SDK's own video manager, which starts the player activity on the host.
        com.welretia.cn.manager.AdViewVideoManager.getInstance(host).playVideo(host, key);
    }

    @Test
    public void requestPlayComplete() throws Exception {
        requestAndPlay("demo");
        assertTrue(await(() -> called("onAdPlayStart")));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The player is built from the intent that playVideo started.
        VASTAdActivity a = Robolectric.buildActivity(VASTAdActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf(a.videoView);
        assertTrue(video.getVideoPath().endsWith("/files/video/placeholder.mp4"));
        // A 10 s duration and a seek to 9 s put the position past all three quartiles, so
        // impression, start and every quartile should be reported.
        video.setDuration(10000);
        video.getOnPreparedListener().onPrepared(null);
        a.videoView.seekTo(9000);
        assertTrue(await(() -> hit("impression") && hit("start") && hit("firstQuartile") && hit("midpoint") && hit("thirdQuartile")));

        video.getOnCompletionListener().onCompletion(null);
        assertTrue(await(() -> hit("complete") && called("onAdPlayEnd")));
        // A touch down on the video is enough for a click-through.
        a.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(await(() -> hit("click")));
        Intent landing = shadowOf(a).getNextStartedActivity();
        assertEquals(AdviewWebView.class.getName(), landing.getComponent().getClassName());
        String url = landing.getStringExtra("adview_url");
        assertEquals(server.baseUrl() + "/files/video/landing.html?pos=video-demo", url);
        AdviewWebView page = Robolectric.buildActivity(AdviewWebView.class, landing).setup().get();
        // The page's WebView is the first child of the content view's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());

        // View 10001 in the player's layout finishes the activity and reports the close.
        a.rootLayout.findViewById(10001).performClick();
        assertTrue(a.isFinishing());
        assertTrue(called("onAdClose"));
        assertTrue(!called("onAdFailed"));
    }

    @Test
    public void brokenVastFails() throws Exception {
        // The broken place is received but fails before any player activity is started.
        requestAndPlay("broken");
        assertTrue(await(() -> called("onAdFailed")));
        assertTrue(!called("onAdPlayStart"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void requestFailures() throws Exception {
        request(host, "no-such-place");
        // An unknown place fails with NO_FILL.
        assertEquals("[failed NO_FILL]", events.toString());
        events.clear();
        // A second request right after the first fails with the message compared below, even
        // though the place differs.
        request(host, "video-demo");
        assertEquals("too soon after the last request", "[failed \u8bf7\u6c42\u95f4\u9694\u8fc7\u77ed]", events.toString());
        events.clear();
        // With the Application instead of an Activity as context, the request fails with
        // GET_AD_ERROR.
        request(host.getApplication(), "video-demo");
        assertEquals("not an Activity", "[failed GET_AD_ERROR]", events.toString());
    }

    @Test
    public void playlistOfThreeThenError() throws Exception {
        VASTAdActivity a = player(v -> {
            // Cuts out the first Ad element (5 is the length of "</Ad>") and repeats it three
            // times, so the playlist holds three identical ads.
            String ad = v.substring(v.indexOf("<Ad "), v.indexOf("</Ad>") + 5);
            return v.replace(ad, ad + ad + ad);
        });
        // Duration and position are set once on the shared view; each ad in turn must then report
        // start and third quartile, and the counts add up.
        shadowOf(a.videoView).setDuration(10000);
        a.videoView.seekTo(9000);
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            assertTrue("each video reports its start and quartiles", await(() -> hits("?ev=thirdQuartile&") == n && hits("?ev=start&") == n));
            // Completing one ad moves on to the next.
            shadowOf(a.videoView).getOnCompletionListener().onCompletion(null);
        }
        assertTrue("each video reports complete", await(() -> hits("?ev=complete&") == 3));
        // An error after the playlist finishes the activity.
        shadowOf(a.videoView).getOnErrorListener().onError(null, 1, 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void companionShownOnceClickedOncePerTap() throws Exception {
        // The companion uses an https URL on the same host, and it must be loaded as given.
        String https = server.baseUrl().replace("http:", "https:") + "/files/video/landing.html";
        // Each tracking URL sits in CDATA and ends in "&companion", so hits("&companion") counts
        // only companion requests.
        String track = "<![CDATA[" + server.baseUrl() + "/video/track?ev=";
        VASTAdActivity a = player(v -> v.replace("</Creative>", "</Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<IFrameResource>" + https + "</IFrameResource><TrackingEvents><Tracking event=\"creativeView\">" + track + "shown&companion]]></Tracking>"
                + "</TrackingEvents><CompanionClickThrough>" + https + "</CompanionClickThrough><CompanionClickTracking>" + track + "tap&companion]]>"
                + "</CompanionClickTracking></Companion></CompanionAds></Creative>"));
        // The prepared callback is what loads the companion.
        shadowOf(a.videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(https, shadowOf(a.companionWebView).getLastLoadedUrl());
        // One full gesture: down, move, up.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            a.companionWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        assertEquals(https, shadowOf(a).getNextStartedActivity().getStringExtra("adview_url"));
        // The gesture must start exactly one activity.
        assertNull("one click-through per tap", shadowOf(a).getNextStartedActivity());
        assertTrue(await(() -> hit("shown") && hit("tap")));
        assertEquals("shown once, clicked once", 2, hits("&companion"));
    }
}
