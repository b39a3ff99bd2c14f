/*
 * Checks a condition or the current thread without ever throwing. A failed check logs a new
 * IllegalStateException, which is created inside fail and so carries the failing caller's stack,
 * and then calls the app's callback if one is set.
 */
package fi.selbenix.common;

import android.os.Looper;

/**
 * Soft assertions: a failure is logged and reported to the callback that the app sets, and the
 * code goes on.
 */
public final class Assertions {

    public interface AssertionCallback {
        void onAssertionFailure();
    }

    /**
     * Volatile, so a callback set on one thread is seen by checks that run on others.
     */
    private static volatile AssertionCallback sAssertionCallback;

    private Assertions() {
    }

    public static void setAssertionCallback(AssertionCallback callback) {
        sAssertionCallback = callback;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail("assertion failed");
        }
    }

    public static void assertMainThread() {
        // A thread without a Looper gives null here, which counts as being off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fail("not on the main thread");
        }
    }

    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fail("on the main thread");
        }
    }

    private static void fail(String message) {
        Log.error(new IllegalStateException(message));
        // Read once into a local, so a callback cleared after the null check cannot cause a
        // NullPointerException.
        AssertionCallback callback = sAssertionCallback;
        if (callback != null) {
            callback.onAssertionFailure();
        }
    }
}
