/*
 * Builds the calling thread's stack into one text and logs it as an error.
 */
package fi.selbenix.common;

/**
 * Debug helpers: logs the current call stack.
 */
public final class DebugUtils {

    private DebugUtils() {
    }

    /**
     * Logs the stack of the calling thread, leaving out its given number of innermost frames
     * (frame 0 is Thread.getStackTrace, frame 1 this method).
     */
    public static void printStackTrace(int skip) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder("Stack trace:");
        // With a skip of 2, getStackTrace and this method are dropped and the list starts at the
        // caller; a skip beyond the stack's length logs only the heading.
        for (int i = skip; i < stack.length; i++) {
            sb.append("\n    at ").append(stack[i]);
        }
        Log.error(sb.toString());
    }
}
