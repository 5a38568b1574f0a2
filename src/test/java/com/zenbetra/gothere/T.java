package com.zenbetra.gothere;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers. */
class T {
    /** Idle the main looper until the condition holds (loaders and stand-ins answer on other threads). */
    static void idle(BooleanSupplier until) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (until.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("condition not met", until.getAsBoolean());
    }
}
