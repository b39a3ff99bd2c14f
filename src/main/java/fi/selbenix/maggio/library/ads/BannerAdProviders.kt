/*
 * Sets up banner ad providers once the app's dependencies and consent are known. It registers the
 * Google provider only when that SDK is present and no provider with its id is registered yet, so
 * repeated calls keep one. It then gives the registry the current consent strings and subscribes
 * to later changes.
 */
@file:JvmName("BannerAdProvidersKt")

package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.io.model.AppConfig

// Held here: the consent object keeps its listeners weakly.
private var consentListener: PrivacyPolicyConsentListener? = null

/**
 * Registers the banner ad providers that the app has (Google Ad Manager when its SDK is there)
 * and keeps their consent strings current. The Activity that ad views need comes later, through
 * AdViewProviderRegistry.updateContext.
 */
@Suppress("UNUSED_PARAMETER")
fun configureBannerAdProviders(appConfig: AppConfig?, privacyPolicyConsent: PrivacyPolicyConsentInterface?, context: Context) {
    val registry = AdViewProviderRegistryHolder.adViewProviderRegistry
    if (Dependencies.hasGoogleAds && registry.provider(GoogleAdViewProvider.AD_PROVIDER_ID) == null) {
        registry.register(GoogleAdViewProvider(GoogleAdViewProvider.AD_PROVIDER_ID))
    }
    // Without a consent object, the providers keep whatever consent strings they had, which are
    // null if never set.
    privacyPolicyConsent ?: return
    registry.updateConsent(privacyPolicyConsent.iabString, privacyPolicyConsent.usString)
    // The listener's third argument is ignored; only the two strings reach the registry.
    val listener = PrivacyPolicyConsentListener { iabString, usString, _ -> registry.updateConsent(iabString, usString) }
    // Each call replaces the held listener, so only the latest one is kept reachable from here.
    consentListener = listener
    privacyPolicyConsent.addListener(listener)
}
