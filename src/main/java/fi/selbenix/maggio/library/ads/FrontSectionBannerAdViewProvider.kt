/*
 * Owns the banner lifecycle for one front section. bannerView returns the stored view for an ad
 * id, or asks adViewProvider for a container and stores a new view. preloadAds and
 * bannerViewForBanner start loading only while isLoaded is false. setAdsAreVisible and the
 * appeared set make didAppear fire at most once per banner per visible period. Hiding the section
 * clears that set and sends didDisappear to the loaded banners.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/**
 * Makes and keeps the banner views of one front section. adViewProvider turns the feed item's
 * provider id and ad data into an ad (null when no provider makes one). Banners are preloaded
 * when the feed arrives and loaded when their cell is shown; each counts one impression each
 * time the section becomes the visible page.
 */
class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (String, String) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage,
) {
    /**
     * Starts hidden, so nothing counts until setAdsAreVisible(true).
     */
    private var adsAreVisible = false
    /** The banners whose impression this showing of the section has counted. */
    private val appeared = mutableSetOf<BannerAdView>()

    private fun appear(view: BannerAdView) {
        // add returns false for a banner already counted, so didAppear runs at most once until
        // appeared is cleared.
        if (appeared.add(view)) view.adViewContainer.didAppear()
    }

    private fun bannerView(bannerAd: NewsBannerAd): BannerAdView? {
        bannerAdViews.banner(bannerAd.id)?.let { return it }
        // Missing ad data falls back to an empty JSON object. A null container stores nothing, so
        // the next call asks the provider again.
        val container = adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "{}") ?: return null
        return BannerAdView(context, container).also { bannerAdViews.put(bannerAd.id, it) }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        for (bannerAd in bannerAds) {
            val view = bannerView(bannerAd) ?: continue
            if (!view.isLoaded) {
                // Preloading only shows the view; no impression is counted here, even while the
                // section is visible.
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
                // adsAreVisible is read when the load finishes, so a section hidden meanwhile
                // counts nothing.
                if (adsAreVisible) appear(view)
            }
        } else if (adsAreVisible) {
            // A cell made again while the section stays shown (a new layout) is no new impression.
            appear(view)
        }
        return view
    }

    fun setAdsAreVisible(visible: Boolean) {
        // A repeated value does nothing, so no banner gets a second didAppear or didDisappear.
        if (visible == adsAreVisible) return
        adsAreVisible = visible
        if (!visible) appeared.clear()
        for (view in bannerAdViews.all()) {
            // Banners still loading are skipped; their load callback counts them if the section is
            // visible by then.
            if (!view.isLoaded) continue
            if (visible) appear(view) else view.adViewContainer.didDisappear()
        }
    }

    /** Disposes every banner; the next feed makes new ones. */
    fun invalidate() {
        bannerAdViews.all().forEach { it.dispose() }
        // Once cleared, the next feed's ids make fresh views through adViewProvider.
        bannerAdViews.clear()
        appeared.clear()
    }

    /** Like invalidate, but the feed is not told about the banners' heights going away. */
    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.all().forEach { it.setHeightChangeListener(null) }
        invalidate()
    }
}
