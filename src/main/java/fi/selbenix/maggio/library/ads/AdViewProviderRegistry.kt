/*
 * Keeps banner ad providers by id and pushes the shared context and consent strings to every one
 * of them. A provider registered late still starts with the latest values. register copies the
 * stored state into the new provider. updateContext and updateConsent store new values and fan
 * them out to every registered provider. createAdView looks the provider up and delegates to it.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log

/**
 * The banner ad providers by id ("google", ...). Each provider gets the current Activity and
 * the privacy consent strings.
 */
class AdViewProviderRegistry {
    /**
     * Insertion-ordered. Registering a second provider with the same id replaces the first, and
     * the replaced one gets no further context or consent updates.
     */
    private val providers = LinkedHashMap<String, AdViewProvider>()
    private var context: Context? = null
    private var iabConsentString: String? = null
    private var usPrivacyConsentString: String? = null

    fun register(provider: AdViewProvider) {
        providers[provider.id] = provider
        provider.iabConsentString = iabConsentString
        provider.usPrivacyConsentString = usPrivacyConsentString
        // Copying the stored values here means updateContext and updateConsent may run before or
        // after registration; either order leaves the provider current.
        provider.context = context
    }

    fun provider(id: String): AdViewProvider? = providers[id]

    fun updateContext(context: Context?) {
        this.context = context
        // A null context is passed on too, clearing it in every provider.
        providers.values.forEach { it.context = context }
    }

    fun updateConsent(iabConsentString: String?, usPrivacyConsentString: String?) {
        this.iabConsentString = iabConsentString
        this.usPrivacyConsentString = usPrivacyConsentString
        providers.values.forEach {
            it.iabConsentString = iabConsentString
            it.usPrivacyConsentString = usPrivacyConsentString
        }
    }

    /** Null when no provider has that id or the provider makes no ad for these values. */
    fun createAdView(providerId: String, adData: String, width: Int, height: Int): AdViewContainer? {
        val provider = providers[providerId]
        if (provider == null) {
            Log.warn("No banner ad provider \"$providerId\"")
            return null
        }
        return provider.createAdView(adData, width, height)
    }
}
