/*
 * Exercises BATask, TaskManager and BAGeoLocation against the server's /service endpoints. task()
 * builds each request with the shared params and the given response type. Its callback stores each
 * value that is not an AsyncTask.Status in results, and the server's request count at that moment
 * in seen. run() starts one task and waits for exactly one new result. await(count) fails if more
 * results have come than expected, which is how the tests show a task reported only once. A cached
 * JSON task hands back the raw string instead of a parsed value.
 */
package me.welletec.whatswebbycreasoft.service;

import static me.welletec.whatswebbycreasoft.service.BATask.RequestMethod.GET;
import static me.welletec.whatswebbycreasoft.service.BATask.RequestMethod.POST;
import static me.welletec.whatswebbycreasoft.service.BATask.ResponseType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.welretia.adserver.AdServer;
import com.welretia.testing.Await;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BATaskTest {
    private AdServer server;
    private Activity activity;
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /** How many requests the server had seen when each result arrived. */
    private final List<Integer> seen = new CopyOnWriteArrayList<>();
    /**
     * Sent with every task; setUp puts level=3, which the server echoes back.
     */
    private final HashMap<String, String> params = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // A plain AdServer without meta-data, because BATask is given full URLs.
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params.put("level", "3");
    }

    @After
    public void tearDown() {
        server.stop();
        HttpURLConnection.setFollowRedirects(true); // the upload turns it off for the whole JVM
    }

    private BATask task(String path, BATask.RequestMethod method, BATask.ResponseType type, boolean cached) {
        // A path that contains :// is used as it stands; any other goes under /service/ on the
        // server.
        return new BATask(activity, path.contains("://") ? path : server.baseUrl() + "/service/" + path, method, type, params, (tag, response) -> {
            if (!(response instanceof AsyncTask.Status)) { // download progress ticks
                results.add(response);
                // With seen, this lets the ordering test check that each task started only after
                // the previous one reported.
                seen.add(server.log.size());
            }
        }, cached);
    }

    /** Runs the task alone (no TaskManager) and returns its result. */
    private Object run(BATask task) throws Exception {
        // The count before starting, so the wait is for exactly one more result.
        int n = results.size();
        task.startTask();
        return await(n + 1);
    }

    private Object await(int count) throws Exception {
        Await.await(() -> results.size() >= count);
        // One more idle after polling lets late posts arrive before counting, so an extra result
        // makes the next assert fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(results.toString(), count, results.size());
        return results.get(count - 1);
    }

    @Test
    public void jsonObjectGetAndPost() throws Exception {
        JSONObject got = (JSONObject) run(task("object?player=7", GET, JSONOBJECT, false));
        assertEquals("GET", got.getString("method"));
        assertEquals("7", got.getJSONObject("params").getString("player"));
        got = (JSONObject) run(task("object", POST, JSONOBJECT, false));
        assertEquals("POST", got.getString("method"));
        // The uncached POST sends params as a JSON body, which the server returns under "body".
        assertEquals("3", new JSONObject(got.getString("body")).getString("level"));
    }

    @Test
    public void cachedJsonObjectIsAnsweredFromTheCache() throws Exception {
        String first = (String) run(task("object?player=7", GET, JSONOBJECT, true));
        // A second identical cached GET gives the same string, while the server has logged only
        // one request.
        assertEquals(first, run(task("object?player=7", GET, JSONOBJECT, true)));
        assertEquals(1, server.log.size());
        JSONObject post = new JSONObject((String) run(task("object", POST, JSONOBJECT, true)));
        // The cached POST's level shows under params, not in a JSON body as with the uncached
        // POST.
        assertEquals("3", post.getJSONObject("params").getString("level"));
    }

    @Test
    public void jsonArrayAndStrings() throws Exception {
        JSONArray array = (JSONArray) run(task("array?a=1", GET, JSONARRAY, false));
        assertEquals("a", array.getJSONObject(0).getString("name"));
        assertEquals("[{\"name\":\"a\",\"value\":\"1\"}]", run(task("array?a=1", GET, JSONARRAY, true)));
        assertEquals("GET {a=1}", run(task("text?a=1", GET, STRING, false)));
        assertEquals("POST {level=3}", run(task("text", POST, STRING, false)));
        assertEquals("POST {level=3}", run(task("text", POST, STRING, true)));
        // An unknown path is delivered as a VolleyError object through the same callback.
        assertTrue(run(task("missing", POST, STRING, false)) instanceof VolleyError);
    }

    @Test
    public void imageAndItsError() throws Exception {
        // The server builds an image of the requested width and height, 8 by 4 here.
        Bitmap image = (Bitmap) run(task("image.png?w=8&h=4", GET, IMAGE, false));
        assertEquals(8, image.getWidth());
        assertEquals(4, image.getHeight());
        assertTrue(run(task("missing.png", GET, IMAGE, false)) instanceof VolleyError);
    }

    @Test
    public void downloadReportsThePathOnceAndUploadReportsTheAnswer() throws Exception {
        BATask download = task("file/level.dat?size=3000", GET, FILES, false);
        String path = (String) run(download);
        assertEquals(3000, new File(path).length());
        // a file already there is reported once, also when the same task starts again
        assertEquals(path, run(download));
        // After a pause and one more idle the count is still 2, so the restarted task reported
        // only once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());

        writeUpload("save data");
        // The server reports the uploaded file's name and its length, 9 bytes for "save data".
        assertEquals("received sho.jpg, 9 bytes", run(task("upload", POST, UPLOAD, false)));
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoFile() throws Exception {
        ServerSocket broken = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> { // answers each request with a chunked body that ends before its first chunk
            while (!broken.isClosed()) {
                try (Socket s = broken.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and skips the request headers up to the blank line.
                    while (!request.readLine().isEmpty()) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes("UTF-8"));
                } catch (Exception closed) { }
            }
        }).start();
        // A download cut off this way reports the string "Error !" in place of a path.
        assertEquals("Error !", run(task("http://" + broken.getInetAddress().getHostAddress() + ":"
                + broken.getLocalPort() + "/broken.dat", GET, FILES, false)));
        broken.close();
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "broken.dat").exists());
    }

    @Test
    public void cancelStopsOnlyItsOwnTaskAndAllTasksShareOneQueue() throws Exception {
        BATask kept = task("text?n=1", GET, STRING, false), cancelled = task("object?n=2", GET, JSONOBJECT, false);
        kept.startTask();
        cancelled.startTask();
        // Cancelled at once, before its answer can arrive.
        cancelled.cancelTask();
        assertEquals("GET {n=1}", await(1));
        Thread.sleep(200);
        // Even after another 200 ms only the kept task's answer is there.
        assertEquals("GET {n=1}", await(1));
        // Four NetworkDispatcher threads in the whole JVM, Volley's default pool size for one
        // queue, mean that all tasks share a single request queue.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void runsOnADeviceWithWifiOnly() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // No mobile network and a connected Wi-Fi, to check that TaskManager still runs the
        // upload.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        writeUpload("abc");
        new TaskManager(activity, task("upload", POST, UPLOAD, false));
        assertEquals("received sho.jpg, 3 bytes", await(1));
    }

    @Test
    public void geoLocationStopsListeningOnceItHasAFix() {
        // With the permission granted and the network provider on, BAGeoLocation should register
        // exactly one listener.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new BAGeoLocation(activity);
        assertEquals(1, locations.getLocationUpdateListeners().size());
        locations.simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        // Idling delivers the simulated fix; after it no listener is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void taskManagerRunsTasksInOrderOrAllAtOnce() throws Exception {
        writeUpload("abc");
        new TaskManager(activity, Arrays.asList(task("text?n=1", GET, STRING, false),
                task("upload", POST, UPLOAD, false), task("text?n=3", GET, STRING, false)),
                TaskManager.TaskType.SEQUENTIAL);
        await(3);
        assertEquals(Arrays.asList("GET {n=1}", "received sho.jpg, 3 bytes", "GET {n=3}"), results);
        assertEquals(Arrays.asList(1, 2, 3), seen); // each task starts when the previous one reports

        new TaskManager(activity, Arrays.asList(task("text?n=4", GET, STRING, false),
                task("text?n=5", GET, STRING, false)), TaskManager.TaskType.CONCURRENT);
        await(5);
        // Concurrent tasks may finish in either order, so their answers are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("GET {n=4}", "GET {n=5}")), new HashSet<>(results.subList(3, 5)));
    }

    private static void writeUpload(String content) throws Exception {
        // The upload tasks send sho.jpg from the public Downloads directory, so it is written
        // there first.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        Files.write(new File(dir, "sho.jpg").toPath(), content.getBytes("UTF-8"));
    }
}
