/*
 * Deployment hooks for Java callers: @JvmStatic makes both methods plain static methods on the
 * class.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.Assertions

/**
 * This deployment's settings: the Sentry project that error reports go to (none here: an empty
 * DSN makes Sentry send nothing) and how a failed assertion ends.
 */
object LibraryDeployment {
    @JvmStatic
    fun getSentryId(context: Context): String = ""

    /** A failed assertion (e.g. main-thread work on another thread) stops the app at once. */
    @JvmStatic
    fun setAssertDebugMode() {
        // Replaces the process-wide callback, so every later failed assertion throws
        // AssertionError.
        Assertions.setAssertionCallback { throw AssertionError("assertion failed") }
    }
}
