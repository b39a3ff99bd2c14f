/*
 * Callback for a change in the paywall's overall state.
 */
package fi.selbenix.maggio.library.paywall

interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(paywall: NewsPaywall)
}
