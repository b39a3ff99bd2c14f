/*
 * Holds Gson-mapped prompt settings: file name, version and texts exposed only through
 * consentUIConfig.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
    @SerializedName("title") private val title: String,
    @SerializedName("change_button_title") private val changeButtonTitle: String,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("version") val version: Int
) {
    /**
     * Builds a new config object from the two private texts on every access.
     */
    val consentUIConfig: PrivacyPolicyChangeConsentUIConfig
        get() = PrivacyPolicyChangeConsentUIConfig(
            title = title,
            changeButtonTitle = changeButtonTitle
        )
}
