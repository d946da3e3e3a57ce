package com.welretia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the SDK's threads work and runs what they post to the UI thread, until done (20 s at the most). */
public final class Await {
    private Await() {}

    public static boolean await(BooleanSupplier done) {
        try {
            for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return done.getAsBoolean();
    }
}
