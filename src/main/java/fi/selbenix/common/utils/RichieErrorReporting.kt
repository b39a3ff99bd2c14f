/*
 * A process-wide ErrorReporting that forwards each call to the reporter given to configure. The
 * one-argument overloads call the three-argument ones, so every report passes the same null check
 * and group default before reaching it.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Error reporting class.
 *
 * <p>
 * To start using error reporting, call {@link #configure}.
 * </p>
 *
 * <p>
 * Error reports can be sent and breadcrumbs can be added by using any of
 * the following methods:
 * <ul>
 *   <li>{@link #sendErrorReport(Throwable, String, Object)}</li>
 *   <li>{@link #sendErrorReport(String, String, Object)}</li>
 *   <li>{@link #addBreadcrumb(String)}</li>
 * </ul>
 * </p>
 */
object RichieErrorReporting : ErrorReporting {

    /**
     * Null until configure; nothing here clears it, so once set, every later call reaches the same
     * reporter.
     */
    private var errorReporter: ErrorReporting? = null

    /**
     * Only the first configure takes effect. Later calls log a warning and keep the first
     * reporter.
     */
    fun configure(errorReporter: ErrorReporting) {
        if (this.errorReporter != null) {
            Log.warn { "Error reporter has been set." }
        } else {
            this.errorReporter = errorReporter
        }
    }

    /**
     * Sends with no context or extras, so the reporter receives "Context".
     */
    override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable, null, null)
    }

    override fun sendErrorReport(throwable: Throwable, group: String?, data: Any?) {
        // Reads the static field once so the null check and the call use the same reporter.
        val errorReporter = errorReporter
        // Before configure, reports are dropped with a warning, not queued.
        if (errorReporter == null) {
            Log.warn { "Error reporter not set." }
            return
        }
        // A null context is replaced by "Context"; extras are passed through as given,
        // including null.
        errorReporter.sendErrorReport(throwable, group ?: "Context", data)
    }

    /**
     * Sends with no context or extras, so the reporter receives "Context".
     */
    override fun sendErrorReport(message: String) {
        sendErrorReport(message, null, null)
    }

    override fun sendErrorReport(message: String, group: String?, data: Any?) {
        // The local copy allows the smart cast: a mutable property can't be narrowed to non-null
        // for the call below.
        val errorReporter = errorReporter
        // Before configure, the message is dropped with a warning.
        if (errorReporter == null) {
            Log.warn { "Error reporter not set." }
            return
        }
        errorReporter.sendErrorReport(message, group ?: "Context", data)
    }

    override fun addBreadcrumb(message: String) {
        // The breadcrumb is logged at debug level even when no reporter is set.
        Log.debug { message }
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.warn { "Error reporter not set." }
            return
        }
        // Reached only after the debug line above, so every breadcrumb is in the local log before
        // it is forwarded.
        errorReporter.addBreadcrumb(message)
    }
}
