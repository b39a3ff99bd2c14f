/*
 * Lists the possible results of an article access check, from unknown through blocked and
 * metered-paywall cases to granted access.
 */
package fi.selbenix.maggio.library.paywall

sealed class NewsArticleAccessState {
    object Unknown : NewsArticleAccessState()
    object NeedsPremiumAccess : NewsArticleAccessState()
    object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()
    object MeteredPaywallFull : NewsArticleAccessState()
    object NoAccess : NewsArticleAccessState()
    object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()
    object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()

    /**
     * The only state that carries data: the source that granted access.
     */
    data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
}
