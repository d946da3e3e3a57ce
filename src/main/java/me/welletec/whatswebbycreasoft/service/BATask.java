/*
 * Runs one network task and hands its outcome to a caller's callback. For JSON object, JSON array,
 * string and image responses it builds a Volley request and adds it to one static RequestQueue
 * shared by every task. For FILES it downloads a URL into the public Downloads directory, and for
 * UPLOAD it posts a file as multipart form data; both run on AsyncTasks with a progress dialog.
 * Each result, error or caught exception goes to callbackInterface.onResponse with the task's
 * random tag, and callbackInterfaceInternal is then fired if set. startTask chooses the path by
 * ResponseType, and cancelTask stops the download or cancels the tagged requests.
 */
package me.welletec.whatswebbycreasoft.service;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the settings of one task. The constructor fixes them, and startTask may be
 * called again, since each call builds a fresh Volley request or AsyncTask.
 */
public class BATask {
    /**
     * Target URL for every path. findFileName also derives the download's local file name from it.
     */
    private String urlStr;
    private RequestMethod requestMethod;
    /**
     * Request parameters for POST. JSON POST also turns them into a JSONObject body, and null is
     * allowed there; the other POST paths return them from getParams.
     */
    private HashMap<String, String> parameters;
    private ResponseType responseType;
    /**
     * The request built by the last startTask. It stays null for FILES and UPLOAD, so nothing is
     * added to the queue for those types.
     */
    private Request request;
    private Context context;
    /**
     * Receives every outcome. Many call sites invoke it without a null check, so a task is
     * expected to have one.
     */
    private callbackInterface callbackResult;
    /**
     * Chooses CacheRequest over the plain Volley request type. It is set from a primitive
     * argument, so it is never null.
     */
    private Boolean isCached;
    /**
     * Random five-character string from newTag, passed back as the first callback argument so a
     * caller can tell tasks apart. It is separate from tagRequest, which Volley uses for
     * cancelling.
     */
    private Object BATaskTAG;
    /**
     * Receives e.toString() for exceptions caught in this class instead of letting them propagate.
     */
    private BACrashReport baCrashReport;

    /**
     * The current download. A new one replaces it on each FILES start, and cancelTask cancels
     * whichever is current.
     */
    private DownloadFileFromURL downloadFileFromURL;
    private static RequestQueue requestQueue;
    /**
     * Shared by upload, download and cancelTask. createDialog sets it on the UI thread, so it is
     * null until that runs.
     */
    private ProgressDialog pDialog;
    /**
     * Stays null when the context passed in is not an Activity, because the failed cast is caught.
     * The upload and download tasks use it to reach the UI thread.
     */
    private Activity activity;
    /**
     * The file sent by UPLOAD. The constructor sets it to a fixed name in the public Downloads
     * directory, and nothing later in this class changes it.
     */
    private File sourceFile;
    /**
     * Length in bytes of sourceFile, set in UploadFileToServer.onPreExecute. It is the divisor for
     * upload percentages.
     */
    private int totalSize;
    /**
     * A fresh object per instance, so requestQueue.cancelAll(tagRequest) matches only this task's
     * requests even though the queue is shared.
     */
    private final Object tagRequest = new Object();
    /**
     * Minutes until a cached entry expires completely. The default Long.MAX_VALUE is capped inside
     * CacheRequest so the millisecond conversion cannot overflow.
     */
    private Long cacheExpiryDateInMinutes;
    /**
     * The first attempt's timeout in ms for DefaultRetryPolicy, with maxRetries retries. With the
     * default backoff multiplier of 1, each retry doubles the timeout: 7000, 14000, 28000 and
     * 56000 ms across four attempts.
     */
    int TimeOUT = 7000;
    int maxRetries = 3;


    /**
     * A hook fired after each delivery. Every call site checks it for null, since it is unset
     * without TaskManager.
     */
    callbackInterfaceInternal callbackResultInternal;

    //    Constructor
    public BATask(Context context, String urlStr, RequestMethod requestMethod, ResponseType responseType, HashMap<String,
            String> parameters, callbackInterface callback, boolean isCached) {
        // These defaults come first. Lines below overwrite urlStr and parameters with the
        // arguments, while the download task, totalSize, sourceFile and expiry keep these values.
        this.urlStr = "";
        this.parameters = new HashMap<>();
        this.request = null;

        this.downloadFileFromURL = new DownloadFileFromURL();
        this.totalSize = 0;
        this.sourceFile = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS), "sho.jpg");
        // Long.MAX_VALUE keeps cached entries from ever expiring completely unless the field is
        // changed.
        this.cacheExpiryDateInMinutes = Long.MAX_VALUE;

        this.urlStr = urlStr;
        this.requestMethod = requestMethod;
        this.responseType = responseType;
        this.parameters = parameters;
        this.callbackResult = callback;
        this.context = context;
        try {
            // ClassCastException for a non-Activity context is caught just below, leaving activity
            // null. FILES and UPLOAD also cast context themselves in startTask.
            this.activity = (Activity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.isCached = isCached;
        // One RequestQueue serves every task, as each queue starts dispatcher threads that never
        // stop. Each task tags its requests with its own tagRequest, so cancelTask reaches only them.
        synchronized (BATask.class) {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        }
        // Each task gets its own random tag at construction. The tag does not change when the task
        // is started again.
        this.BATaskTAG = newTag();
        baCrashReport = new BACrashReport(context);
    }

    /**
     * Typed as Object so callers treat the tag as opaque. The value is a String from random().
     */
    @NonNull
    private static Object newTag() {
        return random();
    }

    public BATask startTask() {
        // The four Volley types each get a retry policy. Only JSONOBJECT has its tag set here,
        // because jsonObjectRequest does not set one, while the other builders tag their own
        // requests.
        switch (responseType) {
            case JSONARRAY:
                request = jsonArrayRequest();
                // The policy replaces whatever default the request type carried. For example,
                // ImageRequest sets its own policy in its constructor, and that policy is
                // overridden here.
                request.setRetryPolicy(new DefaultRetryPolicy(TimeOUT, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                break;
            case JSONOBJECT:
                request = jsonObjectRequest(requestMethod);
                request.setTag(tagRequest);
                request.setRetryPolicy(new DefaultRetryPolicy(TimeOUT, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                break;
            case STRING:
                request = stringRequest(requestMethod);
                request.setRetryPolicy(new DefaultRetryPolicy(TimeOUT, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                break;
            case IMAGE:
                request = imageRequest();
                request.setRetryPolicy(new DefaultRetryPolicy(TimeOUT, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                break;
            case FILES:
                try {
                    // requestPermissions returns at once and its result arrives later in the
                    // Activity. The download below starts without waiting for it. Request code 1
                    // is passed back to that Activity.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    // An AsyncTask can be executed only once, so each start runs a new one.
                    downloadFileFromURL = new DownloadFileFromURL();
                    // urlStr becomes urls[0] inside doInBackground.
                    downloadFileFromURL.execute(urlStr);
                } catch (Exception e) {
                    baCrashReport.ReportHandler(e.toString());
                }
                break;
            case UPLOAD:
                try {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    // Counts as online only when the mobile or Wi-Fi network reports CONNECTED.
                    // See isInternetOn.
                    if (isInternetOn()) {
                        new UploadFileToServer().execute();
                    } else {
                        // save the task in local storage
                        SharedPreferences sp = context.getSharedPreferences("queueLogs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor myEdit = sp.edit();
                        myEdit.putString("urlUpload", urlStr);
                        myEdit.putString("file", String.valueOf(sourceFile));
                        myEdit.putString("method", String.valueOf(requestMethod));
                        // apply writes to disk asynchronously, so the method does not wait for
                        // storage.
                        myEdit.apply();
                    }
                } catch (Exception e) {
                    baCrashReport.ReportHandler(e.toString());
                }
                break;
        }
        // request is null for FILES and UPLOAD. It is also null when a builder caught an exception
        // and returned nothing.
        try {
            if (request != null) {
                requestQueue.add(request);
            }
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
        }
        // Returns null on every path, so callers cannot chain on the result.
        return null;
    }

    /**
     * Returns the tag set in the constructor. It is null only if BATaskTAG was cleared, and
     * nothing in this class clears it.
     */
    Object getTAG() {
        try {
            if (BATaskTAG != null) {
                return BATaskTAG;
            }
            return null;
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
            return null;
        }
    }

    /**
     * A FILES task is cancelled with interruption and reports "Task Cancelled !". Other types
     * cancel every request carrying this task's tag.
     */
    void cancelTask() {
        try {
            if (responseType == ResponseType.FILES) {
                // cancel(true) interrupts the worker thread. A cancelled AsyncTask runs
                // onCancelled instead of onPostExecute, so the download's normal result callback
                // does not follow.
                downloadFileFromURL.cancel(true);
                if (pDialog != null) pDialog.dismiss();
                callbackResult.onResponse(getTAG(), "Task Cancelled !");
            } else {
                // Volley does not deliver a response or an error for a cancelled request, so
                // neither callback runs for requests cancelled here.
                requestQueue.cancelAll(tagRequest);
            }
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
        }
    }

    /**
     * Builds a GET or POST request that expects a JSON object. Cached variants receive raw bytes
     * from CacheRequest and parse them here; uncached variants let JsonObjectRequest parse them.
     * Returns null only after a caught exception.
     */
    private Request jsonObjectRequest(RequestMethod method) {
        switch (method) {
            case GET:
                try {
                    if (isCached) {
                        // The cached GET sends no body. Its listener decodes and validates the
                        // bytes itself.
                        return new CacheRequest(Request.Method.GET, urlStr,
                                new com.android.volley.Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        try {
                                            // parseCharset takes the charset from the Content-Type
                                            // header. Volley falls back to ISO-8859-1 when none is
                                            // given.
                                            String jsonString =
                                                    new String(response.data,
                                                            HttpHeaderParser.parseCharset(response.headers));
                                            // Parsing rejects a body that is not a JSON object.
                                            // The JSONException is then delivered as the response
                                            // object.
                                            JSONObject object = new JSONObject(jsonString);
                                            // The cached path delivers a String, the object's JSON
                                            // text, while the uncached path delivers the
                                            // JSONObject itself. Callers must handle both types.
                                            callbackResult.onResponse(getTAG(), object.toString());

                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        } catch (UnsupportedEncodingException | JSONException e) {
                                            e.printStackTrace();
                                            if (callbackResult != null)
                                                callbackResult.onResponse(getTAG(), e);

                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        }
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (callbackResult != null)
                                            callbackResult.onResponse(getTAG(), error);

                                        if (callbackResultInternal != null)
                                            callbackResultInternal.onResponse();
                                    }
                                });
                    } else {
                        // The null body makes this a plain GET, and Volley parses the reply into a
                        // JSONObject before the listener runs.
                        return new JsonObjectRequest(Request.Method.GET, urlStr, null,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("ContentValues", response.toString());
                                        if (callbackResult != null)
                                            callbackResult.onResponse(getTAG(), response);

                                        if (callbackResultInternal != null)
                                            callbackResultInternal.onResponse();
                                    }

                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                                if (callbackResult != null)
                                    callbackResult.onResponse(getTAG(), error.toString());

                                if (callbackResultInternal != null)
                                    callbackResultInternal.onResponse();
                            }
                        });
                    }
                } catch (Exception e) {
                    baCrashReport.ReportHandler(e.toString());
                }
            case POST:
                try {
                    if (isCached) {
                        // A cached POST sends its body through CacheRequest.getParams, which
                        // form-encodes parameters.
                        return new CacheRequest(Request.Method.POST, urlStr,
                                new com.android.volley.Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        try {
                                            String jsonString =
                                                    new String(response.data,
                                                            HttpHeaderParser.parseCharset(response.headers));
                                            JSONObject object = new JSONObject(jsonString);
                                            callbackResult.onResponse(getTAG(), object.toString());
                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        } catch (UnsupportedEncodingException | JSONException e) {
                                            e.printStackTrace();
                                            if (callbackResult != null)
                                                callbackResult.onResponse(getTAG(), e);

                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        }
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (callbackResult != null)
                                            callbackResult.onResponse(getTAG(), error);

                                        if (callbackResultInternal != null)
                                            callbackResultInternal.onResponse();
                                    }
                                });
                    } else {
                        // The parameters become a JSON body. With null parameters the request goes
                        // out with no body.
                        return new JsonObjectRequest(Request.Method.POST, urlStr,
                                parameters != null ? new JSONObject(parameters) : null,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("Response", String.valueOf(response));
                                        // Delivers the parsed JSONObject. Unlike the GET branch,
                                        // this call has no null check on callbackResult.
                                        callbackResult.onResponse(getTAG(), response);
                                        if (callbackResultInternal != null)
                                            callbackResultInternal.onResponse();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("Error.Response", String.valueOf(error));
                                if (callbackResult != null)
                                    callbackResult.onResponse(getTAG(), error);

                                if (callbackResultInternal != null)
                                    callbackResultInternal.onResponse();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                return parameters;
                            }
                        };
                    }
                } catch (Exception e) {
                    baCrashReport.ReportHandler(e.toString());
                }
        }

        // Reached only when building failed and the exception was reported. startTask then
        // receives null.
        return null;
    }

    /**
     * Always a GET. The JsonArrayRequest constructor used here takes no method and sends a GET,
     * and the cached variant is built with GET explicitly.
     */
    private Request jsonArrayRequest() {
        Request request;
        try {
            if (isCached) {
                request = new CacheRequest(Request.Method.GET, urlStr, new com.android.volley.Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            String jsonString =
                                    new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers));
                            // The body is parsed to check that it is a JSON array. Its text is
                            // then passed on as a String, so cached and uncached callers get
                            // different types.
                            JSONArray array = new JSONArray(jsonString);
                            callbackResult.onResponse(getTAG(), array.toString());
                            if (callbackResultInternal != null)
                                callbackResultInternal.onResponse();
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                            if (callbackResult != null)
                                callbackResult.onResponse(getTAG(), e);

                            if (callbackResultInternal != null)
                                callbackResultInternal.onResponse();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callbackResult != null)
                            callbackResult.onResponse(getTAG(), error);

                        if (callbackResultInternal != null)
                            callbackResultInternal.onResponse();
                    }
                });
            } else {
                request = new JsonArrayRequest(urlStr, new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("ContentValues", response.toString());
                        if (callbackResult != null)
                            callbackResult.onResponse(getTAG(), response);

                        if (callbackResultInternal != null)
                            callbackResultInternal.onResponse();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                        if (callbackResult != null)
                            callbackResult.onResponse(getTAG(), error);

                        if (callbackResultInternal != null)
                            callbackResultInternal.onResponse();
                    }
                });
            }
            // Both variants are tagged here, so startTask does not tag this type again.
            request.setTag(tagRequest);
            return request;
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
        }
        return null;
    }

    /**
     * Builds a GET or POST request whose body is delivered as text, whether cached or not. POST
     * variants send parameters as a form-encoded body through getParams.
     */
    private Request stringRequest(final RequestMethod method) {
        Request request = null;
        switch (method) {
            case GET:
                try {
                    if (isCached) {
                        request = new CacheRequest(Request.Method.GET, urlStr,
                                new com.android.volley.Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        try {
                                            // The cached path decodes the bytes with the header
                                            // charset, which matches the text StringRequest would
                                            // deliver.
                                            String body =
                                                    new String(response.data,
                                                            HttpHeaderParser.parseCharset(response.headers));
                                            callbackResult.onResponse(getTAG(), body);
                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            callbackResult.onResponse(getTAG(), e);
                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        }
                                    }
                                }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callbackResult.onResponse(getTAG(), error);
                                if (callbackResultInternal != null)
                                    callbackResultInternal.onResponse();
                            }
                        });
                    } else {
                        request = new StringRequest(Request.Method.GET, urlStr, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                callbackResult.onResponse(getTAG(), response);
                                if (callbackResultInternal != null)
                                    callbackResultInternal.onResponse();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callbackResult.onResponse(getTAG(), error);
                                if (callbackResultInternal != null)
                                    callbackResultInternal.onResponse();
                            }
                        });
                    }
                    // The GET path tags and returns here, so the tagging after the switch serves
                    // only POST.
                    request.setTag(tagRequest);
                    return request;
                } catch (Exception e) {
                    baCrashReport.ReportHandler(e.toString());
                }
            case POST:
                try {
                    if (isCached) {
                        request = new CacheRequest(Request.Method.POST, urlStr,
                                new com.android.volley.Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        try {
                                            String body =
                                                    new String(response.data,
                                                            HttpHeaderParser.parseCharset(response.headers));
                                            callbackResult.onResponse(getTAG(), body);
                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            callbackResult.onResponse(getTAG(), e);
                                            if (callbackResultInternal != null)
                                                callbackResultInternal.onResponse();
                                        }
                                    }
                                }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callbackResult.onResponse(getTAG(), error);
                                if (callbackResultInternal != null) callbackResultInternal.onResponse();
                            }
                        });
                    } else {
                        request = new StringRequest(Request.Method.POST, urlStr, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                callbackResult.onResponse(getTAG(), response);
                                if (callbackResultInternal != null) callbackResultInternal.onResponse();
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callbackResult.onResponse(getTAG(), error);
                                if (callbackResultInternal != null) callbackResultInternal.onResponse();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                return parameters;
                            }
                        };
                    }
                } catch (Exception e) {
                    baCrashReport.ReportHandler(e.toString());
                }
        }
        // Tags the POST request built above. It is reached only by POST, or by GET when building
        // the request threw an exception.
        request.setTag(tagRequest);
        return request;
    }

    /**
     * Builds a GET that delivers a Bitmap. Volley decodes the image in the uncached variant, and
     * the cached variant decodes it here.
     */
    private Request imageRequest() {
        Request request = null;
        try {
            if (isCached) {
                request = new CacheRequest(Request.Method.GET, urlStr,
                        new com.android.volley.Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {
                                // decodeByteArray returns null when the bytes are not a decodable
                                // image, so the callback can receive null on this path.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
                                callbackResult.onResponse(getTAG(), bitmap);
                                if (callbackResultInternal != null) callbackResultInternal.onResponse();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callbackResult.onResponse(getTAG(), error);
                        if (callbackResultInternal != null) callbackResultInternal.onResponse();
                    }
                });
            } else {
                request = new ImageRequest(urlStr,
                        new com.android.volley.Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                callbackResult.onResponse(getTAG(), bitmap);
                                if (callbackResultInternal != null) callbackResultInternal.onResponse();
                            }
                        }, 0, 0, null,
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callbackResult.onResponse(getTAG(), error);
                                if (callbackResultInternal != null) callbackResultInternal.onResponse();
                            }
                        });
            }
            // Tagged so cancelTask can reach it. If construction throws, the exception is reported
            // and null is returned.
            request.setTag(tagRequest);
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
        }
        return request;
    }

    /**
     * Passes only the URL, with no Content-Disposition header or MIME type, so the name comes from
     * the URL itself. The same URL gives the same name on each call. That is how the download's
     * existence check, its target file and the reported path agree.
     */
    private String findFileName() {
        try {
            return URLUtil.guessFileName(urlStr, null, null);
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
        }
        return null;
    }

    /**
     * Closes each stream that was opened, on the paths where a transfer ends early.
     */
    private static void close(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }

    interface callbackInterfaceInternal {
        void onResponse();
    }

    /**
     * method 0 means a download, and any other value means an upload. The maximum of 100 matches
     * the whole percentages that the tasks publish as progress.
     */
    private void createDialog(int method) {
        try {
            pDialog = new ProgressDialog(context);

            if (method == 0) {
                pDialog.setMessage("Downloading file. Please wait...");
            } else {
                pDialog.setMessage("Uploading file. Please wait...");
            }

            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancelable only lets the user dismiss the dialog. No cancel listener is set, so the
            // transfer keeps running.
            pDialog.setCancelable(true);
            pDialog.show();
        } catch (Exception e) {
            baCrashReport.ReportHandler(e.toString());
        }
    }

    /**
     * Looks only at the mobile and Wi-Fi networks. It returns true when either is CONNECTED.
     */
    private boolean isInternetOn() {
        // get Connectivity Manager object to check connection
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        if (connectivityManager != null) {
            // Either is null on a device without that radio. Any other transport counts as offline.
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
                    wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                    (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
                // if connected with internet
                return true;
            } else if ((mobile != null && mobile.getState() == NetworkInfo.State.DISCONNECTED) ||
                    (wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a five-character string. Each character is nextInt(96) + 32, a code from 32 to 127,
     * so a draw of 0 gives a space and a draw of 95 gives code 127. That allows 96^5 =
     * 8,153,726,976 values, and uniqueness is not checked.
     */
    @NonNull
    private static String random() {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = 5;
        char tempChar;
        for (int i = 0; i < randomLength; i++) {
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    /**
     * The response argument can be a JSONObject, a JSONArray, a String, a Bitmap, a VolleyError, a
     * caught exception, an AsyncTask.Status during download progress, or null. Callers must check
     * its type.
     */
    public interface callbackInterface {
        void onResponse(Object TAG, Object response);
    }

    /**
     * The constant's name is passed to HttpURLConnection.setRequestMethod during upload, so the
     * names must stay valid HTTP methods.
     */
    public enum RequestMethod {POST, GET}

    public enum ResponseType {JSONOBJECT, JSONARRAY, STRING, IMAGE, FILES, UPLOAD}

    /**
     * A request whose result is the raw NetworkResponse, so each listener does its own decoding.
     * It replaces the server's caching rules with fixed expiry times.
     */
    private class CacheRequest extends Request<NetworkResponse> {
        private final Response.Listener<NetworkResponse> mListener;
        private final Response.ErrorListener mErrorListener;


        CacheRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                     Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mErrorListener = errorListener;
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            // Volley returns null when the headers forbid caching, such as no-store. Building a
            // fresh entry here means the response is cached regardless.
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            if (cacheEntry == null) {
                cacheEntry = new Cache.Entry();
            }
            // After 180,000 ms the entry is soft-expired. Volley then delivers the cached copy and
            // also refreshes it from the network.
            final long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes cache will be hit, but also refreshed on background
            // after cacheExpiryDateInMinutes this cache entry expires completely; capped so it cannot overflow
            final long cacheExpired = cacheExpiryDateInMinutes > Long.MAX_VALUE / (60 * 1000)
                    ? Long.MAX_VALUE : cacheExpiryDateInMinutes * 60 * 1000;
            long now = System.currentTimeMillis();
            final long softExpire = now + cacheHitButRefreshed;
            // Capped again before adding now. For example, with now = 1,000,000 and 60 minutes,
            // ttl is 4,600,000 and softTtl is 1,180,000, while the default gives ttl =
            // Long.MAX_VALUE.
            final long ttl = cacheExpired > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + cacheExpired;
            cacheEntry.data = response.data;
            cacheEntry.softTtl = softExpire;
            cacheEntry.ttl = ttl;
            String headerValue;
            headerValue = response.headers.get("Date");
            if (headerValue != null) {
                // The server's Date header is kept as epoch ms when present. Otherwise serverDate
                // keeps the new entry's default.
                cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
            }
            cacheEntry.responseHeaders = response.headers;
            return Response.success(response, cacheEntry);
        }

        @Override
        protected void deliverResponse(NetworkResponse response) {
            // Volley calls this on its delivery thread, the main thread by default, so listeners
            // may touch the UI.
            mListener.onResponse(response);
        }

        @Override
        protected Map<String, String> getParams() {
            // Supplies the form body for POST. With the same parameters, the cached and uncached
            // POST variants send the same form body.
            return parameters;
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            return super.parseNetworkError(volleyError);
        }

        @Override
        public void deliverError(VolleyError error) {
            // Calls the same error listener that was passed to super, so error delivery matches
            // Volley's default handling.
            mErrorListener.onErrorResponse(error);
        }
    }

    /**
     * Posts sourceFile in a multipart body with an empty metadata field and a userfile part,
     * publishing whole-number percentages as it writes. The server's reply text is delivered in
     * onPostExecute.
     */
    private class UploadFileToServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs createDialog at
            // once. This needs activity to be non-null.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    createDialog(1);
                }
            });
            // The length is read before doInBackground starts. An empty or missing file never
            // enters the read loop, so the zero divisor is never used.
            totalSize = (int) sourceFile.length();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // updating progress bar value
            Log.d("PROG", progress[0]);
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection connection = null;
            // The boundary must not appear inside the file's bytes, since each part and the
            // closing marker are found by it.
            String boundaryString = "---------------------------boundary";
            String metadataContent = "";
            String fileName = sourceFile.getName();

            DataOutputStream outputStream;
            BufferedInputStream bufferedInputStream = null;

            StringBuilder response = null;

            byte[] buffer;

            try {
                // setFollowRedirects is static, so it applies to every HttpURLConnection opened
                // afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                connection = (HttpURLConnection) new URL(urlStr).openConnection();
                // Uses the enum constant's name, POST or GET, as the HTTP method.
                connection.setRequestMethod(requestMethod.toString());

                String endString =
                        "\r\n" + "--" + boundaryString + "--" + "\r\n";

                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundaryString);
                connection.setDoOutput(true);


                // The first part is a form field named metadata whose content is empty, since
                // metadataContent is never changed.
                String preStringFormData =
                        "--" + boundaryString + "\r\n" +
                                "Content-Disposition: form-data; " +
                                "name=\"" + "metadata" + "\"" + "\r\n\r\n" + metadataContent + "\r\n";
                String preStringFileData =
                        "--" + boundaryString + "\r\n" +
                                "Content-Disposition: form-data; " +
                                "name=\"userfile\"; " +
                                "filename=\"" + fileName + "\"" + "\r\n" +
                                "Content-Type: application/octet-stream" + "\r\n" +
                                "Content-Transfer-Encoding: binary" + "\r\n";


                // writeBytes writes one byte per char, so String.length() equals the bytes sent
                // for each header string. The total is preString.length() + file length +
                // endString.length(). The same file-plus-end figure also appears as a
                // Content-length line inside the file part.
                long contentLength = sourceFile.length() + endString.length();
                String lengthString = "Content-length: " + (contentLength) + "\r\n";
                preStringFileData = preStringFileData + lengthString + "\r\n";
                String preString = preStringFormData + preStringFileData;
                long totalRequestBodyLength = preString.length() + contentLength;


                connection.setRequestProperty("Content-length", "" + totalRequestBodyLength);
                // Fixed-length streaming requires the bytes written to equal this total exactly.
                // Otherwise HttpURLConnection throws and the catch below reports the error.
                connection.setFixedLengthStreamingMode((int) totalRequestBodyLength);
                connection.connect();

                outputStream = new DataOutputStream(connection.getOutputStream());

                outputStream.writeBytes(preString);
                outputStream.flush();

                int bytesRead;

                buffer = new byte[1024];
                int totalBytesRead = 0;

                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                bufferedInputStream = new BufferedInputStream(fileInputStream);


                while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    outputStream.flush();
                    totalBytesRead += bytesRead;
                    // The percentage uses the whole-file length. For example, with totalSize 4096,
                    // the first 1024-byte chunk publishes 25 and the last one 100.
                    publishProgress("" + (totalBytesRead * 100) / totalSize);
                }

                outputStream.writeBytes(endString);
                outputStream.flush();
                // The body must be complete and closed before getInputStream reads the reply.
                outputStream.close();

                // getInputStream throws for 4xx and 5xx statuses. The catch below then runs and
                // response stays null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (Exception e) {
                Log.e("Error from server ", e.getMessage());
                try {
                    // A Toast needs the UI thread; this runs on the task's worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // e is effectively final, so the Runnable can capture it and show its
                            // message later on the UI thread.
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e1) {
                    baCrashReport.ReportHandler(e1.toString());
                }
            } finally {
                // Runs on success and failure alike. The output stream is closed only on the
                // success path, before the reply is read.
                if (null != connection)
                    connection.disconnect();
                close(bufferedInputStream);
            }

            // null marks a failed upload, and onPostExecute delivers that null to the callback.
            return response != null ? response.toString() : null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("Response", "Response from server: " + result);
            super.onPostExecute(result);
            // The callbacks run before the dialog is dismissed. On failure, result is null.
            callbackResult.onResponse(getTAG(), result);
            if (callbackResultInternal != null) callbackResultInternal.onResponse();
            if (pDialog != null) pDialog.dismiss();
        }

    }

    // Downloading file asynchronously
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Set on background and UI threads and read in onPostExecute. AsyncTask orders
         * onPreExecute, then doInBackground, then onPostExecute, so each flag is read after it was
         * written.
         */
        Boolean download = false, fileExist = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Checks the same path that doInBackground writes and onPostExecute reports. The
            // dialog is created only when a download will actually run.
            File file = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOWNLOADS) + "/" + findFileName());
            // An existing file is reported once, by onPostExecute through the fileExist branch.
            if (file.exists()) {
                fileExist = true;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        createDialog(0);
                    }
                });
                fileExist = false;
            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... urls) {
            if (!fileExist) {
                int count;
                InputStream input = null;
                OutputStream output = null;
                // Builds the path the same way as onPreExecute, so the file written is the one
                // that was checked.
                File file = new File(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOWNLOADS) + "/" + findFileName());
                try {
                    URL url = new URL(urls[0]);
                    // This first connection serves only to read the content length. url.openStream
                    // below opens another connection for the data.
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    int lengthOfFile = connection.getContentLength();
                    input = new BufferedInputStream(url.openStream(), 8192);
                    // Opened in append mode. onPreExecute found no file at this path, so writing
                    // starts in an empty file.
                    output = new FileOutputStream(file, true);
                    byte data[] = new byte[1024];
                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // Set only after every byte was written and both streams closed. onPostExecute
                    // uses it to report the file path.
                    download = true;
                } catch (Exception e) {
                    Log.e("Error: ", e.getMessage());
                    // The dialog is dismissed here on failure. onPostExecute then reports "Error
                    // !". The part written so far is deleted, so the next start downloads again.
                    if (pDialog != null) pDialog.dismiss();
                    download = false;
                    close(input, output);
                    // output is non-null only if the FileOutputStream was opened, which means the
                    // file was created, so only then is there a file to delete.
                    if (output != null) file.delete();
                }
            }
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if (pDialog != null) pDialog.setProgress(Integer.parseInt(progress[0]));
            // Runs on the UI thread for each published chunk. It also sends the task's Status,
            // which is RUNNING while the download is in progress, to the callback, so callers
            // receive many calls before the final path.
            callbackResult.onResponse(getTAG(), this.getStatus());
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String result) {
            // Three outcomes: a completed download or an existing file both report the full path,
            // and anything else reports "Error !". callbackResultInternal fires in each case.
            if (download) {
                if (pDialog != null) pDialog.dismiss();
                callbackResult.onResponse(getTAG(),
                        Environment.getExternalStoragePublicDirectory
                                (Environment.DIRECTORY_DOWNLOADS) + "/" + findFileName());
                if (callbackResultInternal != null) callbackResultInternal.onResponse();
            } else if (fileExist) {
                // No dialog was shown for an existing file, so there is nothing to dismiss here.
                callbackResult.onResponse(getTAG(),
                        Environment.getExternalStoragePublicDirectory
                                (Environment.DIRECTORY_DOWNLOADS) + "/" + findFileName());
                if (callbackResultInternal != null) callbackResultInternal.onResponse();
            } else {
                // The dialog was already dismissed in doInBackground's catch. A network failure is
                // reported here only as this fixed message.
                callbackResult.onResponse(getTAG(), "Error !");
                if (callbackResultInternal != null) callbackResultInternal.onResponse();
            }
        }

    }

}
