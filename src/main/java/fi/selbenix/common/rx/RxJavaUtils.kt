package fi.selbenix.common.rx

import io.reactivex.plugins.RxJavaPlugins

object RxJavaUtils {
    fun setUndeliverableExceptionHandler() {
        // Set undeliverable exception handler to prevent crashes.
        try {
            val handler: (Throwable) -> Unit = {
                // Errors that can no longer be delivered are swallowed.
            }
            // Process-wide setting that replaces any error handler installed earlier.
            RxJavaPlugins.setErrorHandler { handler(it) }
        } catch (ignored: Throwable) {
        }
    }
}
