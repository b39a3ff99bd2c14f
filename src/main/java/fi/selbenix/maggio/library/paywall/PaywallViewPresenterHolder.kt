/*
 * Shared slot for the library screen's paywall presenter.
 */
package fi.selbenix.maggio.library.paywall

/**
 * The paywall presenter of the library screen while it is up; null otherwise.
 */
object PaywallViewPresenterHolder {
    var paywallViewPresenter: PaywallViewPresenter? = null
}
