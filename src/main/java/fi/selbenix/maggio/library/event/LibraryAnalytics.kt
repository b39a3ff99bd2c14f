/*
 * Work on the shared state goes through onMain, so the loggers, ids, attributes and pending queue
 * are changed on the main thread. write captures the sign-in flag on the caller's thread and adds
 * the external attributes. dispatch then adds the session, screen and event ids and hands the
 * event to every logger, or queues it until configure.
 */
package fi.selbenix.maggio.library.event

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdProvider
import io.reactivex.Single

/**
 * The app's analytics: every event goes to each configured logger, on the main thread, with the
 * external attributes (user token, access level, consent ...), the session, screen and event ids
 * and the sign-in state added. Events written before configure wait and are sent then.
 */
object LibraryAnalytics {
    /**
     * Before configure, events past the first 100 are dropped, not queued.
     */
    private const val MAX_PENDING_EVENTS = 100

    private val mainHandler = Handler(Looper.getMainLooper())
    private var loggers: List<LibraryEventLogger> = emptyList()
    private var sessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var eventIdDecorator: EventIdDecorator? = null
    private var screenIdProvider: ScreenIdProvider? = null
    private val externalAttributes = LinkedHashMap<String, Any?>()
    private val pendingEvents = ArrayList<Event>()
    private var configured = false

    @Volatile
    var isSignedIn: Boolean = false
        /**
         * The JVM setter is renamed because its default name, setSignedIn, would clash with the
         * function below.
         */
        @JvmName("setSignedInValue") set

    fun setSignedIn(signedIn: Boolean) {
        isSignedIn = signedIn
    }

    /**
     * On the main thread the block runs at once; from any other thread it is posted and runs
     * later, in posting order.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun configure(
        loggers: List<LibraryEventLogger>,
        sessionIdCoordinator: AnalyticsSessionIdCoordinator,
        eventIdDecorator: EventIdDecorator,
        screenIdProvider: ScreenIdProvider,
    ) = onMain {
        this.loggers = loggers.toList()
        this.sessionIdCoordinator = sessionIdCoordinator
        this.eventIdDecorator = eventIdDecorator
        this.screenIdProvider = screenIdProvider
        configured = true
        // Copied and cleared first; configured is already true, so the replayed events go straight
        // to the loggers.
        val waiting = pendingEvents.toList()
        pendingEvents.clear()
        waiting.forEach { dispatch(it) }
    }

    fun isEventLoggingConfigured(): Boolean = configured

    fun write(event: Event) {
        // Attributes are taken when the event is written, not when it is sent.
        val signedIn = isSignedIn
        onMain { dispatch(decorate(event, signedIn)) }
    }

    /**
     * A failing Single is logged and writes nothing.
     */
    fun write(event: Single<Event>) {
        event.subscribe({ write(it) }, { Log.error("Analytics event failed: $it") })
    }

    fun addExternalAttributes(attributes: Map<String, Any?>) = onMain {
        externalAttributes.putAll(attributes)
    }

    fun removeExternalAttribute(key: String) = onMain {
        externalAttributes.remove(key)
    }

    fun startSession() = onMain { sessionIdCoordinator?.startSession() }

    fun resumeSession() = onMain { sessionIdCoordinator?.resumeSession() }

    fun endSession() = onMain {
        sessionIdCoordinator?.endSession()
        // Loggers hear of the end after the coordinator has ended the session.
        loggers.forEach { it.onSessionEnd() }
    }

    private fun decorate(event: Event, signedIn: Boolean): Event {
        val added = LinkedHashMap<String, Any?>(externalAttributes)
        // SignedIn is the flag read on the caller's thread in write, not its current value.
        added["SignedIn"] = signedIn
        return event.withAttributesIfAbsent(added)
    }

    private fun dispatch(event: Event) {
        if (!configured) {
            if (pendingEvents.size < MAX_PENDING_EVENTS) pendingEvents.add(event)
            return
        }
        var decorated = event
        // Session and screen ids are read at dispatch, so a queued event gets the ids current at
        // configure; the event id decorator runs last and sees both.
        sessionIdCoordinator?.sessionId?.let { decorated = decorated.withAttribute("SessionId", it) }
        screenIdProvider?.screenId?.let { decorated = decorated.withAttribute("ScreenId", it) }
        eventIdDecorator?.let { decorated = it.decorate(decorated) }
        for (logger in loggers) {
            // A logger that throws is logged and skipped; the remaining loggers still receive the
            // event.
            try {
                logger.logEvent(decorated)
            } catch (e: Exception) {
                Log.error("Analytics logger ${logger.javaClass.name} failed: $e")
            }
        }
    }
}
