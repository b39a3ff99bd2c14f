/*
 * Decides whether a news article can be read by combining the article's listed entitlements, the
 * user's current entitlements and JWT, and a per-period free-article meter. An access query
 * fetches the full feed article, moves to the UI scheduler and classifies it. A metered-access
 * request runs the same query and spends a free article only when the result is
 * CanBeAccessedViaMeteredPaywall. Listeners are held weakly, either per article UUID or for the
 * whole paywall. They are notified when the JWT emits, the meter period changes, the meter is
 * reset or a free article is spent.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.ads.NormalClock
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import io.reactivex.Single
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

class NewsPaywall(
    val meter: NewsPaywallMeter,
    private val fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val entitlementsProvider: EntitlementsProvider,
) : PaywallInfoProvider {

    /**
     * Holds a set of weakly held listeners for each article UUID; a listener whose referent has
     * been collected is skipped when notifying.
     */
    private val articleListeners = mutableMapOf<UUID, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>>()
    private val stateListeners = mutableSetOf<WeakReference<NewsPaywallStateListener>>()

    companion object {
        fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig,
            fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
        ): NewsPaywall {
            val dataStore = SharedPreferencesMeterDataStore(context)
            // The scheduling callback turns the meter's fire date into a delay from now (a date
            // 5000 ms ahead gives 5000) and hands it to a new HandlerRunner.
            val meter = NewsPaywallMeter(
                newsPaywallMeterConfig,
                dataStore,
                NormalClock(),
                { fireDate, runnable ->
                    val delay = fireDate.time - Date().time
                    HandlerRunner().apply {
                        schedule(delay, runnable)
                    }
                },
            )

            return NewsPaywall(meter, fullArticleProvider, entitlementsProvider)
        }
    }

    init {
        // Any JWT emission may change entitlements, so every article listener and state listener
        // is told to re-query. The disposable is discarded, so nothing here ever unsubscribes.
        entitlementsProvider.jwtObservable.subscribeBy(
            onNext = {
                notifyAllListenersOfChangedArticleStates()
                notifyAllStateListenersDidChangeState()
            }
        ).ignoreDisposable()

        meter.setPeriodChangeListener {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    /**
     * Asks the meter by publisher id rather than by article, so any article from a publisher the
     * meter already covers returns true.
     */
    fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.publisherId)
    }

    /**
     * The full feed article is fetched because the entitlement and metered flags live on it; the
     * mapping and everything downstream run on the UI scheduler.
     */
    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> {
        return fullArticleProvider(article)
            .observeOn(UiScheduler.scheduler)
            .map { accessState(it) }
    }

    /**
     * A null article yields "unknown" without any fetch.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> {
        return when (article) {
            null -> Single.just("unknown")
            else -> accessStateForArticle(article).map { accessHtmlContextStateWithAccessState(it) }
        }
    }

    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: UUID) {
        // Gets the set or creates it, then stores it back, so the first listener for an article
        // creates its entry.
        val weakListeners = articleListeners[article] ?: mutableSetOf()
        weakListeners += WeakReference(listener)
        articleListeners[article] = weakListeners
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners += WeakReference(listener)
    }

    fun removeStateListener(listener: NewsPaywallStateListener) {
        // Compares referents, so every reference to this listener is removed; cleared references
        // return null and stay in the set.
        stateListeners.removeAll { it.get() == listener }
    }

    fun getNumberOfFreeArticlesForPeriod(): Int {
        return meter.freeArticlesPerPeriod
    }

    val numberOfRemainingFreeArticles: Int get() {
        return meter.numberOfRemainingFreeArticles()
    }

    fun getNumberOfUsedFreeArticles(): Int {
        return meter.numberOfUsedFreeArticles()
    }

    /**
     * After a reset the free-article counts change, so both article listeners and state listeners
     * are told.
     */
    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    fun getRemainingFreeArticlesStateText(): String {
        return meter.remainingFreeArticlesStateText
    }

    val getAccessText: String? get() {
        return meter.getAccessText
    }

    /**
     * Fire-and-forget: the meter is only touched once the asynchronous lookup succeeds.
     */
    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        accessStateForArticle(article)
            .subscribeBy(
                onSuccess = { requestMeteredAccessWithState(it, article) },
            )
    }

    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        val entitlements = article.accessEntitlements
        // An article that lists no entitlements is free to everyone.
        if (entitlements == null || entitlements.isEmpty()) {
            return NewsArticleAccessState.HasAccess(source = NewsArticleAccessSource.Free)
        }

        return when {
            // A null metered flag counts as not metered and takes the premium branch.
            article.metered == true -> {
                val entitlementAccess = findAccessState(entitlements)
                if (entitlementAccess != null) {
                    return entitlementAccess
                }
                // When the meter config lists required entitlements, the JWT must hold at least
                // one of them. With no JWT the list is empty, so the result is NoAccess. Example:
                // required ["reg"] and a JWT with ["reg"] passes on to the meter checks.
                if (meter.meterConfig.requiredEntitlements.isNotEmpty()) {
                    val jwtEntitlements = entitlementsProvider.jwt?.let { Jwt(it).entitlements } ?: emptyList()
                    if (meter.meterConfig.requiredEntitlements.none { requiredEntitlement -> jwtEntitlements.contains(requiredEntitlement) }) {
                        return NewsArticleAccessState.NoAccess
                    }
                }

                when {
                    // An article from a publisher the meter already covers is readable without
                    // spending another free article.
                    meter.hasAccessTo(article.publisherId) -> NewsArticleAccessState.HasAccess(source = NewsArticleAccessSource.Meter)
                    // Once the meter is exhausted, the config chooses between the full premium
                    // paywall and the metered-full state.
                    meter.areAllFreeArticlesUsed -> if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                        NewsArticleAccessState.NeedsPremiumAccess
                    } else {
                        NewsArticleAccessState.MeteredPaywallFull
                    }
                    else -> NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                }
            }
            else -> findAccessState(entitlements) ?: run {
                // For a non-metered article that the user's entitlements do not cover, the
                // article's overlay preference picks the paywall style.
                when {
                    article.prefersOverlayPaywall -> NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
                    else -> NewsArticleAccessState.NeedsPremiumAccess
                }
            }
        }
    }

    /**
     * Several states collapse into one string, so "metered" covers an open meter, a full meter and
     * one that needs entitlements.
     */
    private fun accessHtmlContextStateWithAccessState(accessState: NewsArticleAccessState): String {
        return when (accessState) {
            NewsArticleAccessState.Unknown -> "unknown"

            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
            -> "metered"

            NewsArticleAccessState.NoAccess,
            NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            NewsArticleAccessState.NeedsPremiumAccess,
            -> "no_access"

            is NewsArticleAccessState.HasAccess
            -> "access"

            NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            NewsArticleAccessState.MeteredPaywallFull
            -> "metered"
        }
    }

    private fun findAccessState(entitlements: List<String>): NewsArticleAccessState? {
        val currentEntitlements = entitlementsProvider.currentEntitlements
        return when {
            // Access is granted if the user holds any one of the article's listed entitlements.
            currentEntitlements.any { entitlements.contains(it) } -> NewsArticleAccessState.HasAccess(source = NewsArticleAccessSource.Entitlements)
            else -> null
        }
    }

    private fun requestMeteredAccessWithState(meterAccessState: NewsArticleAccessState, article: NewsArticle) {
        when (meterAccessState) {
            NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                // Guards against spending when the meter is already exhausted; only a debug log is
                // written.
                if (meter.areAllFreeArticlesUsed) {
                    Log.debug("Trying to get request access for article when metered paywall is full: $article")
                    return
                }

                meter.useFreeArticle(publisherId = article.publisherId)

                // If this use exhausted the meter, every article's state can change, so all
                // article listeners are notified. Otherwise only this article's listeners are
                // notified.
                if (meter.areAllFreeArticlesUsed) {
                    notifyAllListenersOfChangedArticleStates()
                } else {
                    notifyDidChangeAccessState(article.uuid())
                }

                notifyAllStateListenersDidChangeState()
            }

            NewsArticleAccessState.Unknown,
            NewsArticleAccessState.NoAccess,
            NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            NewsArticleAccessState.MeteredPaywallFull,
            is NewsArticleAccessState.HasAccess,
            NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            NewsArticleAccessState.NeedsPremiumAccess,
                // do nothing
            -> {
            }
        }
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        articleListeners.keys.forEach {
            notifyDidChangeAccessState(it)
        }
    }

    /**
     * A UUID with no registered set is silently ignored.
     */
    private fun notifyDidChangeAccessState(article: UUID) {
        articleListeners[article]?.forEach {
            it.get()?.newsPaywallDidChangeAccessState(this, article)
        }
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach {
            it.get()?.newsPaywallDidChangeState(this)
        }
    }
}
