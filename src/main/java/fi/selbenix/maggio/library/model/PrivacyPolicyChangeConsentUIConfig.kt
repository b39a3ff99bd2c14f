/*
 * Holds a title and change-button text, mapped from JSON by Gson.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyChangeConsentUIConfig (
    @SerializedName("title") val title: String,
    @SerializedName("change_button_title") val changeButtonTitle: String
)
