/*
 * Checks how NewsPaywall decides an article's access state from its feed entry, the entitlements
 * in the user's token and the meter. gateways is a single object acting as both the token and the
 * purchased-products gateway, so setting its token changes what EntitlementsProvider reads on the
 * next check. article stores a feed entry under a random id and returns its NewsArticle, and
 * paywall looks entries up by that id. state subscribes, idles the main looper and takes the
 * single state that was emitted. The meter uses a fixed clock and a scheduler that drops every
 * callback.
 */
package fi.selbenix.maggio.library.paywall

import android.app.Application
import android.os.Looper
import com.google.gson.Gson
import fi.selbenix.ads.Clock
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProviderTest
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsPaywallTest {
    /**
     * Both properties start as null, so there is no token and there are no purchases until a test
     * sets them.
     */
    private val gateways = object : TokenGateway, PurchasedProductsGateway {
        override var token: String? = null
        override var purchasedProducts: InAppPurchaseDescriptions? = null
    }
    private val app = RuntimeEnvironment.getApplication()
    private val entitlementsProvider = EntitlementsProvider(
        EntitlementsEndpoint.create("http://127.0.0.1:9/entitlements", null),
        UrlAsyncFactory(URLDownloadQueue("paywall-test", app)),
        gateways, gateways, Gson(), EntitlementsAnalyticsDataStore(app, Gson()),
    ) { false }
    /**
     * Keyed by article id; the paywall's feed lookup reads from this map.
     */
    private val feedArticles = mutableMapOf<String, NewsArticleFeedArticle>()

    private fun paywall(meterJson: String): NewsPaywall {
        val meter = NewsPaywallMeter(
            Gson().fromJson(meterJson, NewsPaywallMeterConfig::class.java),
            SharedPreferencesMeterDataStore(app),
            object : Clock { override fun now() = Date(1_700_000_000_000L) },
        ) { _, _ -> Unit }
        // getValue throws for an unknown id, so every article has to come from article().
        return NewsPaywall(meter, { Single.just(feedArticles.getValue(it.id)) }, entitlementsProvider)
    }

    private fun article(publisherId: String, entitlements: List<String>?, metered: Boolean? = null, overlay: Boolean = false): NewsArticle {
        // A random id keeps each article separate in the map and in the meter.
        val id = UUID.randomUUID().toString()
        feedArticles[id] = NewsArticleFeedArticle(id = id, publisherId = publisherId, accessEntitlements = entitlements,
            metered = metered, prefersOverlayPaywall = overlay)
        return feedArticles.getValue(id).makeArticle()
    }

    private fun NewsPaywall.state(article: NewsArticle): NewsArticleAccessState {
        val observer = accessStateForArticle(article).test()
        // States arrive through the main looper, which is idled before the values are read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one state was emitted.
        return observer.values().single()
    }

    @Test
    fun accessComesFromTheTokensEntitlements() {
        // Zero free articles, so the meter can grant nothing in this test.
        val paywall = paywall("{\"free_articles_per_period\": 0}")
        val free = article("free", null)
        val premium = article("premium", listOf("premium"))
        val premiumWithOverlay = article("overlay", listOf("premium"), overlay = true)

        // With no entitlements list, the article is free to everyone.
        assertEquals(NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free), paywall.state(free))
        assertEquals(NewsArticleAccessState.NeedsPremiumAccess, paywall.state(premium))
        // Same entitlement as the last article, but prefersOverlayPaywall selects the overlay
        // variant.
        assertEquals(NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay, paywall.state(premiumWithOverlay))

        // A token whose entitlements include premium grants access, with Entitlements as the
        // source.
        gateways.token = EntitlementsProviderTest.jwt("{\"sub\":\"user-1\",\"entitlements\":[\"sports\",\"premium\"]}")
        assertEquals(NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements), paywall.state(premium))
    }

    @Test
    fun meteredArticlesUseUpTheFreeArticles() {
        // One free article: the first metered article takes it, and the second then finds the
        // meter full.
        val paywall = paywall("{\"free_articles_per_period\": 1}")
        val first = article("metered-1", listOf("premium"), metered = true)
        val second = article("metered-2", listOf("premium"), metered = true)

        // A metered article offers the meter before any use.
        assertEquals(NewsArticleAccessState.CanBeAccessedViaMeteredPaywall, paywall.state(first))
        paywall.requestMeteredAccessToArticle(first)
        // The request completes on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter), paywall.state(first))
        // 1 - 1 = 0 left, so the second article is full even before asking.
        assertEquals(NewsArticleAccessState.MeteredPaywallFull, paywall.state(second))
        paywall.requestMeteredAccessToArticle(second)
        shadowOf(Looper.getMainLooper()).idle()
        // Asking while the meter is full grants nothing, and the count stays at 0.
        assertEquals(0, paywall.numberOfRemainingFreeArticles)
        assertEquals(NewsArticleAccessState.MeteredPaywallFull, paywall.state(second))

        // a meter that asks for a registration entitlement refuses users without it
        val registeredOnly = paywall("{\"free_articles_per_period\": 5, \"required_entitlements\": [\"registered\"]}")
        // No token is set here, so the required registered entitlement is missing and the state is
        // NoAccess rather than metered access.
        assertEquals(NewsArticleAccessState.NoAccess, registeredOnly.state(article("metered-3", listOf("premium"), metered = true)))
    }
}
