/*
 * Static logging helper over Android's Log. Error and exception lines are written every time under
 * the SDK tag, while info lines are dropped unless setDebug(true) has switched on the volatile
 * debug flag.
 */
package mobi.oneway.sdk.util;

import android.util.Log;

import mobi.oneway.sdk.OnewaySdk;

/** Logs under the tag "Oneway"; info lines only in debug mode. */
public final class SdkLogger {
    private static volatile boolean debug;

    private SdkLogger() {
    }

    public static void setDebug(boolean debug) {
        SdkLogger.debug = debug;
    }

    public static void info(String message) {
        if (debug) {
            Log.i(OnewaySdk.TAG, message);
        }
    }

    public static void error(String message) {
        Log.e(OnewaySdk.TAG, message);
    }

    public static void exception(String message, Exception e) {
        Log.e(OnewaySdk.TAG, message, e);
    }
}
