/*
 * hasToken answers at once, while token reports back through its completion callback, with null
 * when no token can be had. NoAccess is a single object, but NoEntitlements is a plain class whose
 * instances are never equal, so compare reasons with is rather than ==.
 */
package fi.selbenix.common.shared

import java.util.UUID

/**
 * Supplies the user's token (a JWT) to the SDKs, for example before an edition download.
 */
interface TokenProvider {
    val hasToken: Boolean

    /**
     * Asks for a token; completion gets it, or null when none can be had.
     */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    /**
     * Why a token is asked for.
     */
    sealed class RequestReason {
        /** No token was at hand; issueUuid names the issue that needs one, when known. */
        class NoToken(val issueUuid: UUID? = null) : RequestReason()

        /** The token that was sent has expired or grants no access. */
        object NoAccess : RequestReason()

        /** The token that was sent holds no entitlements for the content. */
        class NoEntitlements : RequestReason()
    }

    /**
     * What the user did that needs the token.
     */
    enum class TokenRequestTrigger {
        EDITION_DOWNLOAD,
    }
}
