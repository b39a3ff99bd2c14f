package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Process-wide coroutine scopes that are never cancelled.
 */
object Scopes {
    /** Runs on the main thread, with a SupervisorJob so that one failed child does not end it. */
    val main: CoroutineScope = MainScope()
}
