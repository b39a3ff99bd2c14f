/*
 * Tracks the analytics session id. startSession makes a new id, endSession records the end time,
 * and resumeSession starts over when there is no id or the gap is too long. With the 30-minute
 * default, ending at 10:00 and resuming at 10:31 gives a new id.
 */
package fi.selbenix.maggio.library.analytics

import java.util.UUID

/**
 * The analytics session: a new id when the app launches, and again when it returns to the
 * foreground after more than the timeout in the background.
 */
class AnalyticsSessionIdCoordinator(
    private val timeoutMillis: Long = 30 * 60 * 1000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    var sessionId: String? = null
        private set
    private var endedAt: Long? = null

    fun startSession() {
        sessionId = UUID.randomUUID().toString()
        endedAt = null
    }

    fun endSession() {
        endedAt = clock()
    }

    fun resumeSession() {
        val ended = endedAt
        // A resume with no recorded end keeps the current session.
        if (sessionId == null || (ended != null && clock() - ended > timeoutMillis)) {
            startSession()
        }
        endedAt = null
    }
}
