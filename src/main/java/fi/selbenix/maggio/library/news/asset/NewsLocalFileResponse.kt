/*
 * Builds input streams for local server responses whose file may not exist yet. It polls the disk
 * on a scheduled executor and passes the outcome to the stream through a separate callback
 * executor.
 */
package fi.selbenix.maggio.library.news.asset

import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Response bodies of the local HTTP server that come from files on disk. */
object NewsLocalFileResponse {
    object Factory {
        private const val POLL_INTERVAL_MS = 50L
        /**
         * With 50 ms polls, the one-minute limit allows about 1,200 existence checks before the
         * stream is ended empty.
         */
        private const val WAIT_LIMIT_MS = 60_000L

        /**
         * A stream of the file at path that can be handed out at once. The executor looks for the
         * file until it exists (a file still being written appears later), then the callback
         * executor hands it to the stream. Readers block until then; after a minute without the
         * file the stream ends empty.
         */
        fun createFileWaitingInputStream(
            path: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): InputStream {
            val stream = BlockingFileInputStream()
            val file = File(path)
            val deadline = System.currentTimeMillis() + WAIT_LIMIT_MS
            // lateinit lets the Runnable schedule itself again by name, because a lambda cannot
            // refer to the variable it is being assigned to.
            lateinit var check: Runnable
            check = Runnable {
                when {
                    file.exists() -> callbackExecutor.execute { stream.fileIsOnDisk(file) }
                    System.currentTimeMillis() < deadline ->
                        executor.schedule(check, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                    else -> callbackExecutor.execute { stream.bytesAreInMemory(ByteArray(0)) }
                }
            }
            // The first check runs at once, so a file that already exists is handed over without a
            // poll delay; the stream is returned before any check has run.
            executor.execute(check)
            return stream
        }
    }
}
