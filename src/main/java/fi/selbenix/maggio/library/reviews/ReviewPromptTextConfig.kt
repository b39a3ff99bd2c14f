/*
 * Gson-mapped text for a review prompt: title, message and the yes and no button labels.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptTextConfig(
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("yes_text") val yesText: String,
    @SerializedName("no_text") val noText: String,
)
