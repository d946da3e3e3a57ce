package me.welletec.whatswebbycreasoft.service;

import android.content.Context;
import android.util.Log;

/**
 * Reports the errors that the service classes catch: each report goes to the log under the
 * calling app's package name.
 */
class BACrashReport {

    private static final String TAG = "BACrashReport";
    private String packageName;

    BACrashReport(Context context) {
        this.packageName = context.getPackageName();
    }

    void ReportHandler(String report) {
        Log.e(TAG, packageName + ": " + report);
    }
}
