/*
 * Posts runnables to a single Handler bound to the main looper, so they run later on the UI
 * thread.
 */
package mobi.oneway.sdk.util;

import android.os.Handler;
import android.os.Looper;

/** Runs callbacks on the UI thread. */
public final class UiExecutor {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiExecutor() {
    }

    public static void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
