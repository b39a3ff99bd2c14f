/*
 * Turns a news article's paywall access state into a ViewModel for the article screen. viewModel
 * asks the optional NewsPaywall for the article's access state as an RxJava Single and maps the
 * emitted state through viewModelFromAccessState. With no paywall, it emits a NONE model instead.
 * The mapping also reads the paywall's meter configuration, remaining-free-article count and
 * texts. It asks paywallHtmlProvider whether the overlay file exists, which decides between an
 * overlay and a fallback state.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single

class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider,
) {
    /**
     * Read once when the provider is built, and used only for the fallback get-access button text.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * With no paywall, the model is NONE with zero free stories and no access lookup. Otherwise,
     * errors from accessStateForArticle pass through the map unchanged.
     */
    fun viewModel(article: NewsArticle): Single<ViewModel> =
        when (val localPaywall = paywall) {
            null -> Single.just(
                ViewModel(
                    state = ViewModel.State.NONE,
                    freeStoriesLeft = 0,
                ),
            )

            else -> localPaywall.accessStateForArticle(article)
                .map { viewModelFromAccessState(it, localPaywall) }
        }

    private fun viewModelFromAccessState(
        newsArticleAccessState: NewsArticleAccessState,
        paywall: NewsPaywall,
    ): ViewModel {
        // Text from the paywall wins. Otherwise the localized resource string is used. It is
        // computed for every state but only placed in the metered and paywall-fallback models.
        val getAccessText = paywall.getAccessText
            ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)
        // This flag only nulls meterStripText. It never changes the chosen state, and
        // meterStripGetAccessText is still filled.
        val hideMeterStrip = paywall.meter.meterConfig.hideMeterStrip

        // Because the when is returned as a value, every access state must map to a model. Every
        // branch takes freeStoriesLeft from the paywall's remaining count.
        return when (newsArticleAccessState) {
            is NewsArticleAccessState.NoAccess -> {
                val paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay
                // If the provider cannot supply the overlay HTML, NoAccess falls back to NONE, not
                // to PAYWALL. paywallOverlayFile is still set, so consumers must go by state.
                val state = if (paywallHtmlProvider.file(paywallOverlayFile) != null) {
                    ViewModel.State.PAYWALL_OVERLAY
                } else {
                    ViewModel.State.NONE
                }

                ViewModel(
                    state = state,
                    paywallOverlayFile = paywallOverlayFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )
            }

            is NewsArticleAccessState.NeedsPremiumAccess -> ViewModel(
                state = ViewModel.State.PAYWALL,
                paywallFile = AssetPackHtmlFile.PaywallScreen,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )

            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> ViewModel(
                state = ViewModel.State.PAYWALL_OVERLAY,
                paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )

            is NewsArticleAccessState.HasAccess -> when (newsArticleAccessState.source) {
                is NewsArticleAccessSource.AccessToEverything,
                is NewsArticleAccessSource.Entitlements,
                is NewsArticleAccessSource.Free,
                -> ViewModel(
                    state = ViewModel.State.NONE,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )

                else -> ViewModel(
                    state = ViewModel.State.METER_STRIP,
                    meterStripText =
                    if (hideMeterStrip) {
                        // This is reached for HasAccess with any source other than
                        // AccessToEverything, Entitlements or Free. The state stays METER_STRIP
                        // even when hideMeterStrip leaves the strip text null.
                        null
                    } else {
                        paywall.getRemainingFreeArticlesStateText()
                    },
                    meterStripGetAccessText = getAccessText,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )
            }

            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                // An article still readable through the meter gets the metered overlay file plus
                // the same strip texts as the meter strip case.
                ViewModel(
                    state = ViewModel.State.METER_OVERLAY,
                    meterStripText =
                    if (hideMeterStrip) {
                        null
                    } else {
                        paywall.getRemainingFreeArticlesStateText()
                    },
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = AssetPackHtmlFile.MeteredArticleOverlay,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )
            }

            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull,
            -> {
                // The full paywall needs both the config flag and MeteredPaywallFull. With the
                // flag true, MeteredPaywallFull gives PAYWALL. With the flag false, or for
                // MeteredPaywallNeedsEntitlements, the else branch runs.
                val noMoreArticles = paywall.meter.meterConfig.showFullPaywallWhenAllArticlesUsed &&
                    newsArticleAccessState is NewsArticleAccessState.MeteredPaywallFull

                if (noMoreArticles) {
                    val paywallFile = AssetPackHtmlFile.PaywallScreen
                    ViewModel(
                        state = ViewModel.State.PAYWALL,
                        paywallFile = paywallFile,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                    )
                } else {
                    val paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay
                    val paywallFile = AssetPackHtmlFile.PaywallScreen
                    // Unlike NoAccess, a missing overlay file here falls back to the full PAYWALL
                    // screen instead of NONE.
                    val state = if (paywallHtmlProvider.file(paywallOverlayFile) == null) {
                        ViewModel.State.PAYWALL
                    } else {
                        ViewModel.State.PAYWALL_OVERLAY
                    }
                    // meterOverlayFile carries the paywall screen file. paywallFile is set only
                    // when the state is PAYWALL, and paywallOverlayFile is set in both cases.
                    ViewModel(
                        state = state,
                        meterStripText =
                        if (hideMeterStrip) {
                            null
                        } else {
                            paywall.getRemainingFreeArticlesStateText()
                        },
                        meterStripGetAccessText = getAccessText,
                        meterOverlayFile = paywallFile,
                        paywallFile = if (state == ViewModel.State.PAYWALL) paywallFile else null,
                        paywallOverlayFile = paywallOverlayFile,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                    )
                }
            }

            is NewsArticleAccessState.Unknown -> ViewModel(
                state = ViewModel.State.NONE,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )
        }
    }
}
