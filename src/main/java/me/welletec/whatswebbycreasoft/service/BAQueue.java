/*
 * A background thread that polls connectivity every 30 seconds until mobile data or Wi-Fi is
 * connected. It then runs its BATask once and logs every entry in the "queueLogs" preferences.
 * Exceptions go to a BACrashReport and are followed by a 30-second wait. Because the loop flag is
 * cleared before the task runs, the thread runs the task at most once.
 */
package me.welletec.whatswebbycreasoft.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.Objects;

class BAQueue extends Thread {

    private Context context;
    private BATask baTask;
    private BACrashReport baCrashReport;
    /**
     * Loop flag; only run clears it, and only on the first pass that finds a connection.
     */
    private boolean hasNotFinishedTask = true;
    private SharedPreferences queueUpload;
    private Object BATag;

    BAQueue(Context context, Object BATag, BATask baTask) {
        this.BATag = BATag;
        this.context = context;
        this.baTask = baTask;
        // Private preferences file that run reads in full after the task.
        queueUpload = context.getSharedPreferences("queueLogs", Context.MODE_PRIVATE);
        baCrashReport = new BACrashReport(context);
    }

    /**
     * Annotated for KitKat (API 19) because java.util.Objects is only available from that level.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void run() {
        // While offline, and after an exception, the loop waits 30 s before it checks again.
        while (hasNotFinishedTask) {
            try {
                if (isInternetOn()) {

                    // Cleared before startTask, so if the task or the loop below throws, the catch
                    // waits once and the loop then ends without a retry.
                    hasNotFinishedTask = false;

                    //Do task
                    baTask.startTask();

                    // Read all values
                    Map<String, ?> allEntries = queueUpload.getAll();
                    // Each entry is logged as key: value. The keys urlUpload, file and method are
                    // also matched exactly.
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());

                        if (Objects.equals(entry.getKey(), "urlUpload")) {
                            String url = entry.getValue().toString();
                        }

                        if (Objects.equals(entry.getKey(), "file")) {
                            String file = entry.getValue().toString();
                        }

                        if (Objects.equals(entry.getKey(), "method")) {
                            String method = entry.getValue().toString();
                        }
                    }
                } else {
                    // 30000 ms, 30 seconds, before the next connectivity check.
                    Thread.sleep(30000);
                }
            } catch (Exception e) {
                // After the report, the same 30-second wait applies, so the loop does not spin
                // while the failure repeats.
                baCrashReport.ReportHandler(e.toString());

                //Wait task
                try {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                        baCrashReport.ReportHandler(ie.toString());
                    }
                } catch (Exception ex) {
                    baCrashReport.ReportHandler(ex.toString());
                }
            }
        }
    }

// Check if Internet is turned on
    private boolean isInternetOn() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either one connected counts as online. A device without one of these radios has no
        // NetworkInfo for it.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
                wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        } else if ((mobile != null && mobile.getState() == NetworkInfo.State.DISCONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED)) {
            return false;
        }
        return false;
    }

}
