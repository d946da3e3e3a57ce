/*
 * Exercises BATask once for each request method and response type against an AdServer started in
 * the same process, with a bare Robolectric activity as the task's host. Each request call resets
 * the shared result field and starts a task. It then idles the main looper every 10 ms until the
 * callback stores a response or 20 s pass, and prints the type and value of the result. The calls
 * run strictly one after another, so result only ever belongs to the current request. The two
 * cached GETs on one URL follow an uncached GET on that same URL.
 */
package com.welretia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.welretia.adserver.AdServer;

import me.welletec.whatswebbycreasoft.service.BATask;
import me.welletec.whatswebbycreasoft.service.BATask.RequestMethod;
import me.welletec.whatswebbycreasoft.service.BATask.ResponseType;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The HTTP task library (BATask) against the stand-in server's /service/ endpoints, started
 * in-process on a free loopback port: one request of each kind, each result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
    /**
     * The last non-status response of the current request; null means none yet, which keeps the
     * wait loop going.
     */
    private Object result;

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        String base = server.baseUrl() + "/service/";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The same parameter map goes with every request, GETs included, even when the URL carries
        // its own query.
        HashMap<String, String> params = new HashMap<>();
        params.put("player", "ann");
        params.put("level", "3");
        // the file an UPLOAD task sends: Downloads/sho.jpg
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file is written before any request so the UPLOAD task finds it; its bytes are plain
        // text, not image data.
        downloads.mkdirs();
        Files.write(new File(downloads, "sho.jpg").toPath(), "a saved game".getBytes("UTF-8"));

        request(host, "JSON object GET", base + "object?player=ann", RequestMethod.GET, ResponseType.JSONOBJECT, params, false);
        request(host, "JSON object POST", base + "object", RequestMethod.POST, ResponseType.JSONOBJECT, params, false);
        request(host, "JSON object GET, cached", base + "object?player=ann", RequestMethod.GET, ResponseType.JSONOBJECT, params, true);
        request(host, "the same, from the cache (no server hit)", base + "object?player=ann", RequestMethod.GET, ResponseType.JSONOBJECT, params, true);
        request(host, "JSON array", base + "array?a=1&b=2", RequestMethod.GET, ResponseType.JSONARRAY, params, false);
        request(host, "string POST", base + "text", RequestMethod.POST, ResponseType.STRING, params, false);
        request(host, "image", base + "image.png?w=32&h=16", RequestMethod.GET, ResponseType.IMAGE, params, false);
        request(host, "file download", base + "file/level3.dat?size=4096", RequestMethod.GET, ResponseType.FILES, params, false);
        request(host, "upload", base + "upload", RequestMethod.POST, ResponseType.UPLOAD, params, false);
        server.stop();
    }

    private void request(Activity host, String name, String url, RequestMethod method, ResponseType type,
                         HashMap<String, String> params, boolean cached) throws Exception {
        // Reset first, so an answer left over from the previous request can't end this wait.
        result = null;
        new BATask(host, url, method, type, params, new BATask.callbackInterface() {
            @Override
            public void onResponse(Object tag, Object response) {
                if (!(response instanceof AsyncTask.Status)) { // a download's progress ticks
                    result = response;
                }
            }
        }, cached).startTask();
        // Volley and AsyncTask deliver on the main looper
        for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A Bitmap prints as its width and height; any other result prints through its toString.
        Object shown = result instanceof Bitmap
                ? "Bitmap " + ((Bitmap) result).getWidth() + "x" + ((Bitmap) result).getHeight() : result;
        System.out.println(name + " -> " + (result == null ? "no answer" : result.getClass().getSimpleName() + ": " + shown));
    }

    public static void main(String[] args) {
        // Exits with 0 only when the test passed, after printing each failure's trace.
        Result r = new JUnitCore().run(ServiceExample.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
