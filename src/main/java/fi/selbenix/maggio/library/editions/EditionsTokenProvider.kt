package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.EditionProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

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
            .subscribe({ completion(entitlementsProvider.jwt) }, { completion(null) })
        entitlementsProvider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe({}, {})
    }
}
