package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.ifNotNullOrBlank
import org.json.JSONObject

/**
 * Configures the CMP consent form and UI.
 *
 * @param provider Name of the consent provider
 * @param uiConfig UI configuration for settings in the currently configured CMP
 * @param providerConfigJson JSON data needed to configure the currently set provider.
 */
internal data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfigJson: String,
) {
    companion object {

        /**
         * Only the first key from keys() is taken as the provider name, and its object must hold a
         * non-blank title and change_button_title. Null input, an empty object, a non-object value
         * or a parse error gives null.
         */
        fun fromConfig(appConfig: String?): CmpConfig? {
            if (appConfig == null) return null

            try {
                val config = JSONObject(appConfig)
                config.keys().let { keys ->
                    if (keys.hasNext()) {
                        val provider = keys.next()
                        if (provider.isNullOrBlank()) return null
                        val providerConfig = config.getJSONObject(provider)
                        // Keeps the whole provider object, including the UI fields, for the
                        // provider itself.
                        val providerConfigJson = providerConfig.toString()
                        val title = providerConfig.optString("title").ifNotNullOrBlank() ?: return null
                        val changeButtonTitle = providerConfig.optString("change_button_title").ifNotNullOrBlank() ?: return null
                        val uiConfig = PrivacyPolicyChangeConsentUIConfig(
                            title = title,
                            changeButtonTitle = changeButtonTitle
                        )

                        return CmpConfig(provider = provider, uiConfig = uiConfig, providerConfigJson = providerConfigJson)
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return null
        }
    }
}
