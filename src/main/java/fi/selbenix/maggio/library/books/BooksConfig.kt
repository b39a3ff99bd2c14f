/*
 * Holds a books app configuration that Gson builds from JSON, taking each property from the key
 * named in its @SerializedName annotation. Color entries are not read as plain values but handed
 * to the custom adapters named in @JsonAdapter, and the nested Fonts object is read from the
 * "font_accessor" key.
 */
package fi.selbenix.maggio.library.books

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.maggio.library.io.ColorIntDeserializer

/**
 * Tint and separator colors become a single Int through ColorIntDeserializer, while the five other
 * color keys become ColorGroup values through ColorGroupDeserializer.
 */
data class BooksConfig(
        @SerializedName("app_identifier") val appIdentifier: String,
        @SerializedName("tint_color") @JsonAdapter(ColorIntDeserializer::class) val tintColor: Int?,
        @SerializedName("separator_color") @JsonAdapter(ColorIntDeserializer::class) val separatorColor: Int?,
        @SerializedName("background_color") @JsonAdapter(ColorGroupDeserializer::class) val backgroundColor: ColorGroup?,
        @SerializedName("foreground_color") @JsonAdapter(ColorGroupDeserializer::class) val foregroundColor: ColorGroup?,
        @SerializedName("secondary_foreground_color") @JsonAdapter(ColorGroupDeserializer::class) val secondaryForegroundColor: ColorGroup?,
        @SerializedName("light_gray_color") @JsonAdapter(ColorGroupDeserializer::class) val lightGrayColor: ColorGroup?,
        @SerializedName("dark_gray_color") @JsonAdapter(ColorGroupDeserializer::class) val darkGrayColor: ColorGroup?,
        @SerializedName("font_accessor") val fonts: Fonts?
) {
    /**
     * Unlike the outer snake_case keys, font keys are camelCase in JSON, and each font entry is an
     * optional string.
     */
    data class Fonts(
            @SerializedName("lightTitle") val lightTitle: String?,
            @SerializedName("title") val title: String?,
            @SerializedName("mediumTitle") val mediumTitle: String?,
            @SerializedName("semiboldTitle") val semiboldTitle: String?,
            @SerializedName("boldTitle") val boldTitle: String?,
            @SerializedName("lightBody") val lightBody: String?,
            @SerializedName("body") val body: String?,
            @SerializedName("boldBody") val boldBody: String?,
            @SerializedName("italicBody") val italicBody: String?,
            @SerializedName("secondary") val secondary: String?,
            @SerializedName("secondaryBold") val secondaryBold: String?
    )
}
