/*
 * Queues a toast on the UI thread, using the application context.
 */
package fi.selbenix.maggio.library.util

import android.app.Application
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.UiThreadExecutor

/**
 * Shows a toast from code that has no activity at hand (e.g. a failed edition download), but only
 * while the app is in the foreground: a message that arrives in the background is dropped.
 */
class ForegroundToastPoster(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
) {
    fun post(message: String, duration: Int) {
        // post may be called from any thread. The foreground check runs when the queued task runs,
        // not when post is called, so the app's state just before the toast would show decides.
        UiThreadExecutor.execute {
            if (!applicationLifecycle.appInBackground) {
                Toast.makeText(application, message, duration).show()
            }
        }
    }
}
