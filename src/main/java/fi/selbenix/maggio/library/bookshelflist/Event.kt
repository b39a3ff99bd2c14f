/*
 * StateUpdate carries the state both before and after a change; ServiceFailure wraps the failure.
 */
package fi.selbenix.maggio.library.bookshelflist

/** What ListAPIService reports: a changed state or a failure. */
sealed class Event {
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
    data class ServiceFailure(val error: Failure) : Event()
}
