/*
 * Contract for delaying one function call by milliseconds.
 */
package fi.selbenix.maggio.library.paywall

/**
 * Runs a function once after a delay in milliseconds.
 */
interface ScheduledRunner {
    fun schedule(delay: Long, function: () -> Unit)
}
