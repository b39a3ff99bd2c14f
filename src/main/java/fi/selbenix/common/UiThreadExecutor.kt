/*
 * Runs commands on the Android main thread by posting them to a handler bound to the main looper,
 * which is made once when the object is first used; if that handler cannot be made, every command
 * is dropped.
 */
package fi.selbenix.common

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

object UiThreadExecutor : Executor {

    private val handler: Handler? =
        // Handler creation can throw, for example outside Android.
        try {
            Handler(Looper.getMainLooper())
        }
        catch (ignored: Exception) {
            // Ignored intentionally
            null
        }

    override fun execute(command: Runnable) {
        // Without a handler, commands are silently dropped. Posted commands always run later, even
        // when called from the main thread.
        handler?.post(command)
    }
}
