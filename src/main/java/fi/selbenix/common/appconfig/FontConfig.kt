/*
 * Holds a font name and float size, read by Gson from the keys "name" and "size".
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

data class FontConfig(
    @SerializedName("name")
    val name: String,
    @SerializedName("size")
    val size: Float,
)
