package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves a field null when its JSON key is absent.
 */
data class PrivacyPolicyConfiguration(
    @SerializedName("privacy_policy_prompt") val privacyPolicyPrompt: PrivacyPolicyPrompt?,
    @SerializedName("accepted_keys_by_default") val acceptedKeysByDefault: List<String>?,

    /**
     * This is used to skip showing the consent modal on launch.
     */
    @SerializedName("skip_consent_modal_on_launch") val skipConsentModalOnLaunch: Boolean?
)
