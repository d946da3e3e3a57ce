package me.welletec.whatswebbycreasoft.service;

import static me.welletec.whatswebbycreasoft.service.BATask.RequestMethod.GET;
import static me.welletec.whatswebbycreasoft.service.BATask.RequestMethod.POST;
import static me.welletec.whatswebbycreasoft.service.BATask.ResponseType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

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

import java.io.File;
import java.net.HttpURLConnection;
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
    private final HashMap<String, String> params = new HashMap<>();

    @Before
    public void setUp() throws Exception {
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
        return new BATask(activity, server.baseUrl() + "/service/" + path, method, type, params, (tag, response) -> {
            if (!(response instanceof AsyncTask.Status)) { // download progress ticks
                results.add(response);
                seen.add(server.log.size());
            }
        }, cached);
    }

    /** Runs the task alone (no TaskManager) and returns its result. */
    private Object run(BATask task) throws Exception {
        int n = results.size();
        task.startTask();
        return await(n + 1);
    }

    private Object await(int count) throws Exception {
        Await.await(() -> results.size() >= count);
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
        assertEquals("3", new JSONObject(got.getString("body")).getString("level"));
    }

    @Test
    public void cachedJsonObjectIsAnsweredFromTheCache() throws Exception {
        String first = (String) run(task("object?player=7", GET, JSONOBJECT, true));
        assertEquals(first, run(task("object?player=7", GET, JSONOBJECT, true)));
        assertEquals(1, server.log.size());
        JSONObject post = new JSONObject((String) run(task("object", POST, JSONOBJECT, true)));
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
    }

    @Test
    public void imageAndItsError() throws Exception {
        Bitmap image = (Bitmap) run(task("image.png?w=8&h=4", GET, IMAGE, false));
        assertEquals(8, image.getWidth());
        assertEquals(4, image.getHeight());
        assertTrue(run(task("missing.png", GET, IMAGE, false)) instanceof VolleyError);
    }

    @Test
    public void downloadReportsThePathOnceAndUploadReportsTheAnswer() throws Exception {
        String path = (String) run(task("file/level.dat?size=3000", GET, FILES, false));
        assertEquals(3000, new File(path).length());
        // a file already there is reported once
        assertEquals(path, run(task("file/level.dat?size=3000", GET, FILES, false)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());

        writeUpload("save data");
        assertEquals("received sho.jpg, 9 bytes", run(task("upload", POST, UPLOAD, false)));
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
        assertEquals(new HashSet<>(Arrays.asList("GET {n=4}", "GET {n=5}")), new HashSet<>(results.subList(3, 5)));
    }

    private static void writeUpload(String content) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        Files.write(new File(dir, "sho.jpg").toPath(), content.getBytes("UTF-8"));
    }
}
