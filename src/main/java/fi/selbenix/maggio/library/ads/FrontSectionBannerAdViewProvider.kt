package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/**
 * Makes and keeps the banner views of one front section. adViewProvider turns the feed item's
 * provider id and ad data into an ad (null when no provider makes one). Banners are preloaded
 * when the feed arrives and loaded when their cell is shown; they count as seen while the
 * section is the visible page.
 */
class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (String, String) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage,
) {
    private var adsAreVisible = false

    private fun bannerView(bannerAd: NewsBannerAd): BannerAdView? {
        bannerAdViews.banner(bannerAd.id)?.let { return it }
        val container = adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "{}") ?: return null
        return BannerAdView(context, container).also { bannerAdViews.put(bannerAd.id, it) }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        for (bannerAd in bannerAds) {
            val view = bannerView(bannerAd) ?: continue
            if (!view.isLoaded) {
                view.adViewContainer.preload { view.onAdLoaded() }
            }
        }
    }

    /** The banner for a feed cell, loading it if it hasn't loaded yet. */
    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        val view = bannerView(bannerAd) ?: return null
        if (!view.isLoaded) {
            view.adViewContainer.load {
                view.onAdLoaded()
                if (adsAreVisible) view.adViewContainer.didAppear()
            }
        } else if (adsAreVisible) {
            view.adViewContainer.didAppear()
        }
        return view
    }

    fun setAdsAreVisible(visible: Boolean) {
        if (visible == adsAreVisible) return
        adsAreVisible = visible
        for (view in bannerAdViews.all()) {
            if (!view.isLoaded) continue
            if (visible) view.adViewContainer.didAppear() else view.adViewContainer.didDisappear()
        }
    }

    /** Disposes every banner; the next feed makes new ones. */
    fun invalidate() {
        bannerAdViews.all().forEach { it.dispose() }
        bannerAdViews.clear()
    }

    /** Like invalidate, but the feed is not told about the banners' heights going away. */
    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.all().forEach { it.setHeightChangeListener(null) }
        invalidate()
    }
}
