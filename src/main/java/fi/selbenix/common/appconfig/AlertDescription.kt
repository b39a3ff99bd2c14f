/*
 * Holds an alert read from JSON by Gson under the serialized names: a title, buttons with optional
 * action URLs, and an optional identifier, max version and modified date. The raw nag type string
 * becomes a NagType enum value only when it is read.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import java.net.URL
import java.util.Date

public data class AlertDescription(
    @SerializedName("title")
    val title: String,

    @SerializedName("buttons")
    val buttons: List<Button>,

    @SerializedName("identifier")
    val identifier: String?,

    @SerializedName("max_version")
    val maxVersion: Int?,

    @SerializedName("nag_type")
    private val _nagType: String,

    @SerializedName("modified")
    val modified: Date?
) {

    /**
     * This is worked out again from the raw string on each read, so an unknown value logs a
     * warning on every access.
     */
    val nagType: NagType
        get() = NagType.fromString(_nagType)

    public data class Button(
        @SerializedName("title")
        public val title: String,
        @SerializedName("actionURL")
        public val actionUrl: URL?
    )

    public enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {
            /**
             * Matching is case-sensitive, so "Always" falls through to ONCE and logs a warning.
             */
            fun fromString(string: String): NagType = when (string) {
                "always" -> ALWAYS
                "always_quit" -> ALWAYS_QUIT
                "once" -> ONCE
                else -> ONCE.also { Log.warn { "unknown nag type: $string" } }
            }
        }
    }
}
