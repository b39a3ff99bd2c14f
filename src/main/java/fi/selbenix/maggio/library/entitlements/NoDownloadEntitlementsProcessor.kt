/*
 * Forwards the refused issue to whichever presenter PaywallViewPresenterHolder holds at that
 * moment; with none registered the call does nothing, and a null issue is passed on as it is.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder

/**
 * A download that the server refused for lack of entitlements shows the paywall for the issue,
 * when a screen that can show it is up.
 */
class NoDownloadEntitlementsProcessor {
    fun processIssueWithNoAccessToDownload(issue: CatalogEntry?) {
        PaywallViewPresenterHolder.paywallViewPresenter?.showPaywallViewIfNeeded(issue, mapOf())
    }
}
