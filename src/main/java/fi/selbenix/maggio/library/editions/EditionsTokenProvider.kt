/*
 * Answers the SDK's token requests from EntitlementsProvider: a NoToken request gets a stored
 * token at once. Every other request starts a refresh and waits for one entitlements update.
 * onRefreshed then returns the new token when it brings different entitlements, or falls back to
 * the paywall when configure has supplied a scope and a presenter.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gives the Editions SDK the user's entitlements token. When there is none, or the one sent was
 * refused, the entitlements are fetched again first (a fetch already running counts), so access
 * gained meanwhile counts.
 */
class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider) : TokenProvider {
    /**
     * The catalog of the editions tokens are asked for, set once the SDK is initialized.
     */
    var editionProvider: EditionProvider? = null
        private set

    fun setEditionProvider(editionProvider: EditionProvider) {
        this.editionProvider = editionProvider
    }

    private var scope: CoroutineScope? = null
    private var paywallViewPresenter: PaywallViewPresenter? = null

    /**
     * Set by the library screen: when the entitlements fetched again bring no other entitlements, the
     * paywall of the edition is shown in [scope], and the request goes on with the token once the
     * user has gained access there.
     */
    fun configure(scope: CoroutineScope, paywallViewPresenter: PaywallViewPresenter) {
        this.scope = scope
        this.paywallViewPresenter = paywallViewPresenter
    }

    /**
     * True whenever a token is stored, whatever entitlements it holds.
     */
    override val hasToken: Boolean
        get() = entitlementsProvider.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        val jwt = entitlementsProvider.jwt
        if (reason is TokenProvider.RequestReason.NoToken && jwt != null) {
            completion(jwt)
            return
        }
        // Subscribed before the refresh starts: without a token or purchases the refresh reports
        // at once.
        entitlementsProvider.entitlementsUpdate.firstOrError()
            .subscribe({ onRefreshed(reason, jwt, completion) }, { completion(null) })
        // Results and errors of the refresh call itself are ignored here; the outcome arrives only
        // through the entitlementsUpdate subscription above.
        entitlementsProvider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe({}, {})
    }

    /**
     * Runs for any first update, Success or Failure alike, and reads the token from the provider,
     * not from the update; only an error or an empty end of the update stream completes with null
     * instead.
     */
    private fun onRefreshed(reason: TokenProvider.RequestReason, sentJwt: String?, completion: (String?) -> Unit) {
        val jwt = entitlementsProvider.jwt
        val scope = scope
        val presenter = paywallViewPresenter
        // A token signed again with the same entitlements (a new issue time) grants nothing more.
        val gained = jwt != null && (sentJwt == null || Jwt(jwt).entitlements.toSet() != Jwt(sentJwt).entitlements.toSet())
        // Example: the sent token held [a] and the new one holds [a, b], so access was gained; a
        // new one with [a] again is not a gain, and the paywall is tried. Without a configured
        // scope or presenter, the token, possibly null, is returned as it is.
        if (gained || scope == null || presenter == null) {
            completion(jwt)
            return
        }
        scope.launch {
            // Only a NoToken request carries an issue id; otherwise, or before setEditionProvider,
            // the paywall gets a null edition.
            val issueUuid = (reason as? TokenProvider.RequestReason.NoToken)?.issueUuid
            val editionProvider = editionProvider
            val edition = if (issueUuid != null && editionProvider != null) editionAsync(editionProvider, issueUuid) else null
            presenter.showPaywallViewIfNeeded(edition, mapOf()) { completion(entitlementsProvider.jwt) }
        }
    }
}
