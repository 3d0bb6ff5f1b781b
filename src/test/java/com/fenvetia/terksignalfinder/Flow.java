package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the main looper the way the phone would while the app's background threads work. */
final class Flow {

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; fails after about 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of up to 100 ms sleep give the limit of about 15 s; each round first runs
        // whatever the main looper has queued.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        // Checked once more after the last sleep, so a condition that came true during it still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The screen the activity started, waiting for a background thread to start it. */
    static Class<?> started(Activity activity) throws InterruptedException {
        // A one-element array, because the lambda can't assign a local; it keeps the intent the
        // condition saw.
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // An intent with no component gives null here rather than failing in classOf.
        return next[0].getComponent() == null ? null : classOf(next[0]);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Flow() {
    }
}
