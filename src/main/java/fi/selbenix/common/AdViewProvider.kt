/*
 * Declares a factory of ad views for one provider. Its context and consent strings are set from
 * outside, and createAdView then builds a container from the ad data and the size.
 */
package fi.selbenix.common

import android.content.Context

/**
 * Makes banner ad views for one ad provider (the feed item's "ad_provider"). The consent strings
 * are handed on to the provider's SDK; the context is the Activity while one is shown.
 */
interface AdViewProvider {
    val id: String
    var context: Context?
    var iabConsentString: String?
    var usPrivacyConsentString: String?

    /**
     * Returns null when the ad data doesn't describe an ad for this width (in dp).
     */
    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?
}
