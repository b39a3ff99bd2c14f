/*
 * Builds Google Ad Manager banners from a JSON ad description and writes the US privacy string
 * into the preferences returned by AndroidVersionUtils.legacyPreferences. createAdView parses the
 * JSON with Gson, picks the first size alternative whose width range contains the requested width,
 * keeps only ad sizes no wider than that width, and wraps the result in a GoogleAdView.
 * GoogleAdView creates its AdManagerAdView lazily on load or preload, sends a request with the
 * non-personalized flag, and serves as its own AdListener. When onAdLoaded arrives it sizes and
 * centers the view, marks it loaded and runs the pending callback once; getView returns null until
 * then.
 */
package fi.selbenix.googleads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import kotlin.properties.Delegates

class GoogleAdViewProvider(@Suppress("UNUSED_PARAMETER") id: String) : AdViewProvider {
    companion object {
        const val AD_PROVIDER_ID = "google"

        /**
         * Preference key that updateUSPrivacySettings writes or removes.
         */
        private const val US_PRIVACY_STRING_PARAMETER = "IABUSPrivacy_String"
    }

    override val id: String = AD_PROVIDER_ID

    /**
     * Replacing one non-null context with another does not reapply the settings; going back to
     * null and then to a new context does.
     */
    override var context: Context? by Delegates.observable(null) { _, oldValue, newValue ->
        // Apply the stored consent settings once a context first becomes available
        if (newValue != null && oldValue == null) {
            updateGDPRSettings(iabConsentString)
            updateUSPrivacySettings(usPrivacyConsentString)
        }
    }

    /**
     * Runs on every assignment, even when the context is still null.
     */
    override var iabConsentString: String? by Delegates.observable(null) { _, _, newValue ->
        updateGDPRSettings(newValue)
    }

    /**
     * With no Activity context yet, the write is skipped here and is replayed only by the context
     * observer.
     */
    override var usPrivacyConsentString: String? by Delegates.observable(null) { _, _, newValue ->
        updateUSPrivacySettings(newValue)
    }

    private fun updateGDPRSettings(_iabConsentString: String?) {
        // The IAB consent string is not applied to the Google ads SDK.
    }

    private fun updateUSPrivacySettings(_uSPrivacyConsentString: String?) {
        // Only an Activity context is used to reach these preferences; any other context silently skips
        // the update, and the context observer reapplies it later only if the context starts out
        // null.
        val activity = context as? Activity ?: return
        val preferences = AndroidVersionUtils.legacyPreferences(activity)
        val editor = preferences.edit()

        // A null string removes the key, so an earlier value does not stay behind.
        if (_uSPrivacyConsentString != null) {
            editor.putString(US_PRIVACY_STRING_PARAMETER, _uSPrivacyConsentString)
        } else {
            editor.remove(US_PRIVACY_STRING_PARAMETER)
        }

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()
    }

    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        // With no context, no ad view is built and null is returned without logging.
        val context = this.context ?: return null

        return try {
            val adSettings = Gson().fromJson(adData, GoogleAdViewSettings::class.java)

            // Both bounds are inclusive, and a missing bound means unbounded. For example, with
            // alternatives [min 0, max 599] and [min 600, no max], width 320 picks the first and
            // 728 the second. If ranges overlap, the earlier entry in the list wins.
            val sizeAlternatives = adSettings.alternatives.filter {
                val maxWidth = it.maxWidth ?: Int.MAX_VALUE
                val minWidth = it.minWidth ?: Int.MIN_VALUE

                maxWidth >= width && minWidth <= width
            }

            // When no alternative covers the width, the result is null and nothing is logged.
            val alternative = sizeAlternatives.firstOrNull() ?: return null

            // Sizes wider than the requested width are dropped. For example, at width 320 the
            // sizes 320x50 and 728x90 leave only 320x50.
            val validAdSizes = alternative.validAdSizes.map {
                AdSize(it.width, it.height)
            }.filter { it.width <= width }

            val adUnitId = alternative.adUnitId
            // Leaving out the flag gives ordinary automatic impression counting.
            val manualImpressionCounting = alternative.manualImpressionCounting ?: false
            val customTargeting = alternative.customTargeting
            val categoryExclusions = alternative.categoryExclusions
            val keywords = alternative.keywords

            GoogleAdView(
                context,
                adUnitId,
                manualImpressionCounting,
                customTargeting,
                categoryExclusions,
                keywords,
                validAdSizes.toTypedArray()
            )
        } catch (e: Exception) {
            // Malformed JSON ends up here, and so does a required field missing from the JSON,
            // because Gson leaves it null and the non-null Kotlin parameter check then throws.
            Log.error("Error parsing ad settings: $e")

            null
        }
    }

    /**
     * Top-level JSON shape; the list order sets the priority used by createAdView.
     */
    data class GoogleAdViewSettings(
        @SerializedName("alternatives")
        val alternatives: List<GoogleAdViewSizeAlternative>
    )

    /**
     * One width range and its ad setup, with keys mapped to snake_case JSON names.
     */
    data class GoogleAdViewSizeAlternative(
        @SerializedName("ad_unit_id")
        val adUnitId: String,
        @SerializedName("manual_impression_counting")
        val manualImpressionCounting: Boolean?,
        @SerializedName("custom_targeting")
        val customTargeting: Map<String, String>?,
        @SerializedName("category_exclusions")
        val categoryExclusions: List<String>?,
        @SerializedName("keywords")
        val keywords: List<String>?,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("valid_ad_sizes")
        val validAdSizes: List<IntSize>
    )

    class GoogleAdView(
        private val context: Context,
        private val adUnitId: String,
        private val manualImpressionCounting: Boolean,
        private val customTargeting: Map<String, String>?,
        private val categoryExclusions: List<String>?,
        private val keywords: List<String>?,
        private val validAdSizes: Array<AdSize>
    ) : AdListener(), AdViewContainer {
        /**
         * Makes getView hide the view until an ad arrives, and lets loadAd answer at once on
         * repeat calls.
         */
        private var isAdLoaded = false

        private var nativeAdView: AdManagerAdView? = null
        /**
         * Only one pending callback is kept, so a second loadAd before the ad arrives replaces the
         * first callback, which then never runs.
         */
        private var callback: (() -> Unit)? = null

        override fun didAppear() {
            if (manualImpressionCounting) {
                // Called on each appearance, so every time the view reappears another impression
                // is recorded.
                nativeAdView?.recordManualImpression()
            }
        }

        override fun didDisappear() = Unit

        override fun dispose() {
            nativeAdView?.let { view ->
                view.destroy()
            }

            isAdLoaded = false
            // Clearing the reference makes the next load or preload build a fresh AdManagerAdView.
            nativeAdView = null
        }

        override fun getView(): View? {
            return if (isAdLoaded) nativeAdView else null
        }

        override fun load(callback: () -> Unit) {
            createGoogleBannerAdView()
            loadAd(callback)
        }

        override fun preload(callback: () -> Unit) {
            createGoogleBannerAdView()
            // Without manual impression counting no request is sent here and the callback is
            // neither stored nor called until load runs.
            if (manualImpressionCounting) {
                loadAd(callback)
            }
        }

        private fun createGoogleBannerAdView() {
            // Keeps creation idempotent, so a load after preload reuses the same view and any
            // request already sent.
            if (nativeAdView != null) {
                return
            }

            val adManagerAdView = AdManagerAdView(context)

            nativeAdView = adManagerAdView

            adManagerAdView.adUnitId = adUnitId
            adManagerAdView.setAdSizes(*validAdSizes)

            adManagerAdView.setManualImpressionsEnabled(manualImpressionCounting)
            adManagerAdView.appEventListener
            // Routes onAdLoaded and onAdFailedToLoad back to this object.
            adManagerAdView.adListener = this
        }

        private fun loadAd(callback: () -> Unit) {
            // An ad that is already loaded answers synchronously, without sending another request.
            if (isAdLoaded) {
                callback()
                return
            }

            this.callback = callback

            val adView = nativeAdView ?: return

            val adRequestBuilder = getLoadRequestWithNonPersonalizedAds()
            adView.loadAd(adRequestBuilder)
        }

        private fun onGoogleAdLoaded() {
            // Size the view to the loaded ad and center it
            val currentAdView = nativeAdView
            // Sizes come from the served ad in dp and are converted to pixels; if no size is
            // reported, the matching dimension stays WRAP_CONTENT.
            if (currentAdView != null) {
                var width = ViewGroup.LayoutParams.WRAP_CONTENT
                val adSize = currentAdView.adSize
                if (adSize != null) {
                    width = Helpers.convertDpToPixels(currentAdView.context, adSize.width).toInt()
                }
                var height = ViewGroup.LayoutParams.WRAP_CONTENT
                val wadSize = currentAdView.adSize
                if (wadSize != null) {
                    height = Helpers.convertDpToPixels(currentAdView.context, wadSize.height).toInt()
                }

                currentAdView.layoutParams = FrameLayout.LayoutParams(
                    width,
                    height,
                    Gravity.CENTER
                )
            }

            // Set only after the layout params are in place, so getView never returns an unsized
            // view.
            isAdLoaded = true

            callback?.invoke()
            // Cleared so that a later onAdLoaded for the same view does not call it again.
            callback = null
        }

        private fun getLoadRequestWithNonPersonalizedAds(): AdManagerAdRequest {
            val extras = Bundle()
            // Added to every request, whatever consent strings the provider holds.
            extras.putString("npa", "1")

            val adRequestBuilder = AdManagerAdRequest.Builder()

            // For non-personalized ads
            adRequestBuilder.addNetworkExtrasBundle(extras)

            // Custom targeting parameters
            customTargeting?.forEach { (key, value) ->
                adRequestBuilder.addCustomTargeting(key, value)
            }

            // Custom category exclusions
            categoryExclusions?.forEach { value ->
                adRequestBuilder.addCategoryExclusion(value)
            }

            // Keyword targets
            keywords?.forEach {
                adRequestBuilder.addKeyword(it)
            }

            return adRequestBuilder.build()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // The pending callback is not called and isAdLoaded stays false, so getView keeps
            // returning null until a later load succeeds.
            Log.warn("onAdFailedToLoad - error: $error")
        }

        override fun onAdLoaded() {
            onGoogleAdLoaded()
        }
    }
}
