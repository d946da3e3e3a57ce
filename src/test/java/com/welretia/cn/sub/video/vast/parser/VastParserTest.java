/*
 * Checks VastParser's return codes and the model it builds, using VAST documents fetched from the
 * server's /video/vast endpoint. A valid document returns 0. The other codes are asserted for a
 * document that is not well formed, one with no playable media type, a wrapper chain that is too
 * long, and a wrapper that cannot be reached.
 */
package com.welretia.cn.sub.video.vast.parser;

import static org.junit.Assert.assertEquals;

import com.welretia.adserver.AdServer;
import com.welretia.cn.sub.video.ad.MediaFilePicker;
import com.welretia.cn.sub.video.vast.model.VASTCreative;
import com.welretia.cn.sub.video.vast.model.VASTModel;
import com.welretia.testing.TestServer;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    private static String vast(AdServer server, String place) throws Exception {
        // The \\A delimiter makes the Scanner return the whole response body as one string.
        return new Scanner(new URL(server.baseUrl() + "/video/vast?posId=" + place).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void returnCodesAndModel() throws Exception {
        AdServer server = TestServer.start();
        VastParser parser = new VastParser(new MediaFilePicker(RuntimeEnvironment.getApplication()));
        String demo = vast(server, "video-demo");
        assertEquals(0, parser.parse(demo));
        VASTModel model = (VASTModel) parser.getModels().get(0);
        assertEquals(server.baseUrl() + "/files/video/placeholder.mp4", model.getPickedMediaFileURL());
        assertEquals(1280, model.getVideoWidth());
        VASTCreative creative = model.getAppropriateCreative();
        assertEquals(5, creative.getSkipoffset());
        assertEquals(8, creative.getTrackings().size());
        assertEquals(server.baseUrl() + "/files/video/landing.html?pos=video-demo", creative.getVideoClicks().getClickThrough());

        // Cuts out the first Ad element (5 is the length of "</Ad>") and appends a copy pointing
        // at second.mp4, so the second model must pick that file.
        String ad = demo.substring(demo.indexOf("<Ad "), demo.indexOf("</Ad>") + 5);
        assertEquals(0, parser.parse(demo.replace(ad, ad + ad.replace("placeholder.mp4", "second.mp4"))));
        assertEquals("second <Ad id>", server.baseUrl() + "/files/video/second.mp4", ((VASTModel) parser.getModels().get(1)).getPickedMediaFileURL());

        assertEquals("not well formed", 3, parser.parse(vast(server, "video-broken")));
        // With every video/mp4 turned into video/x-flv, no media file is left for the picker to
        // accept.
        assertEquals("no playable media file", 5, parser.parse(demo.replace("video/mp4", "video/x-flv")));
        String wrapper = vast(server, "video-wrapper");
        assertEquals("wrapper chain too long", 6, parser.parse(wrapper));
        // Nothing listens on loopback port 1, so fetching the wrapped document fails.
        assertEquals("wrapper unreachable", 2, parser.parse(wrapper.replace(server.baseUrl(), "http://127.0.0.1:1")));
        server.stop();
    }
}
