package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/** A page from the asset pack shown once on launch (the welcome view), until it is closed. */
data class ShowOnLaunchConfiguration(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("asset") val asset: String,
    @SerializedName("accept_legacy_flag") val acceptLegacyFlag: Boolean,
)
