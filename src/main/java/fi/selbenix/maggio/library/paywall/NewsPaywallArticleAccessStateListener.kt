/*
 * Callback for a change in one article's access under the paywall.
 */
package fi.selbenix.maggio.library.paywall

import java.util.UUID

interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(paywall: NewsPaywall, article: UUID)
}
