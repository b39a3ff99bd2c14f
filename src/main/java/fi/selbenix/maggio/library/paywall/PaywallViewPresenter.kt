/*
 * Two ways to ask for the paywall: by catalog entry, or by edition with a RequestCompletable;
 * either may be null.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.editions.RequestCompletable

/**
 * Shows the paywall for an issue that the user has no access to.
 */
interface PaywallViewPresenter {
    fun showPaywallViewIfNeeded(catalogEntry: CatalogEntry?, params: Map<String, String>)
    fun showPaywallViewIfNeeded(edition: Edition?, params: Map<String, String>, requestCompletable: RequestCompletable)
}
