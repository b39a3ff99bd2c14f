/*
 * Every queue from newQueue gets its own Handler on the looper, and its post calls Handler.post,
 * so work runs in posting order on that thread.
 */
package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes RunnableQueues that run their work on a looper's thread, by default the main thread.
 */
class RunnableHandlerQueue(private val looper: Looper = Looper.getMainLooper()) {
    fun newQueue(): RunnableQueue {
        val handler = Handler(looper)
        return RunnableQueue { runnable -> handler.post(runnable) }
    }
}
