/*
 * Describes one settings-view button parsed by Gson, turning the raw type string and nullable
 * login flag into typed getters recomputed on each access.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class SettingsViewButton(
    val title: String,
    @SerializedName("type") private val _type: String,
    val url: String?,
    @SerializedName("url_template") val urlTemplate: String?,
    val asset: String?,
    @SerializedName("logged_in_only") private val _loggedInOnly: Boolean?,
) {
    enum class Type {
        DELETE_ACCOUNT,
        EXTERNAL_URL,
        HTML_ASSET,
        UNKNOWN
    }

    /**
     * Matching is exact, so an unlisted or differently cased string, such as "HTML_ASSET", maps to
     * UNKNOWN.
     */
    val type: Type
        get() = when (_type) {
            "html_asset" -> Type.HTML_ASSET
            "external_url" -> Type.EXTERNAL_URL
            "delete_account" -> Type.DELETE_ACCOUNT
            else -> Type.UNKNOWN
        }

    val loggedInOnly: Boolean
        get() = _loggedInOnly ?: false
}
