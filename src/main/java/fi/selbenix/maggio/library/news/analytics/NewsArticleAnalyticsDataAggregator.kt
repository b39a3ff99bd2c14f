/*
 * Assembles the context map sent with article analytics. The no-argument builder fills in
 * entitlement data, user token, consent flag, consent keys and consent strings. The article
 * overloads add "article" and "section" entries on top of that map. configuredInstance stays null
 * until some caller assigns it.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class NewsArticleAnalyticsDataAggregator(private val userTokenGateway: TokenGateway) {
    companion object {
        const val ANALYTICS_KEY_ARTICLE = "article"
        const val ANALYTICS_KEY_SECTION = "section"
        const val ANALYTICS_KEY_ENTITLEMENTS = "entitlements"
        const val ANALYTICS_KEY_USER_TOKEN = "richie_user_token"
        const val ANALYTICS_KEY_PRIVACY_POLICY_CONSENT = "privacy_policy_consent"
        const val ANALYTICS_KEY_PRIVACY_POLICY_CONSENT_KEYS = "privacy_policy_consent_keys"
        const val ANALYTICS_KEY_IAB_TC = "iab_tc_string"
        const val ANALYTICS_KEY_US_TC = "us_tc_string"

        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }

    fun analyticsContextJson(article: NewsArticleFeedArticle): Map<String, Any?> =
        analyticsContextJson(analyticsDataFromArticle(article)?.toMutableMap(), null)

    fun analyticsContextJson(article: Map<*, *>?, tabConfiguration: TabConfiguration?): Map<String, Any?> {
        // This is null when there is no configuration or its JSON fails to parse, and the key is
        // still written with that null.
        val section = analyticsSectionDataFromTabConfig(tabConfiguration)?.toMutableMap()
        return analyticsContextJson().apply {
            put(ANALYTICS_KEY_ARTICLE, article)
            put(ANALYTICS_KEY_SECTION, section)
        }
    }

    fun analyticsContextJson(): MutableMap<String, Any?> {
        val map = HashMap<String, Any?>()

        // Read once, so the consent flag and the key list come from the same object.
        val privacyPolicyConsent = privacyPolicyConsent
        val acceptedConsentKeys = privacyPolicyConsent?.acceptedKeys.orEmpty()

        // The entitlements key is present only when a provider exists, and an empty map stands in
        // when that provider has no analytics data.
        Provider.entitlementsProvider.get()?.also { provider ->
            map[ANALYTICS_KEY_ENTITLEMENTS] = provider.analyticsData ?: HashMap<String, Any?>()
        }
        map[ANALYTICS_KEY_USER_TOKEN] = userTokenGateway.token
        // True exactly when at least one key was accepted; for example, keys ["a"] give true and
        // no consent gives false.
        map[ANALYTICS_KEY_PRIVACY_POLICY_CONSENT] = acceptedConsentKeys.isNotEmpty()
        map[ANALYTICS_KEY_PRIVACY_POLICY_CONSENT_KEYS] = acceptedConsentKeys
        // Without consent data, both consent strings are empty rather than null.
        map[ANALYTICS_KEY_IAB_TC] = this.privacyPolicyConsent?.iabString.orEmpty()
        map[ANALYTICS_KEY_US_TC] = this.privacyPolicyConsent?.usString.orEmpty()

        return map
    }

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface? get() = Provider.privacyPolicyConsent.get()
}
