/*
 * Configures a springboard block of editorial products: a title, its color group and a list of
 * product strings, each mapped from its JSON key by Gson.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

public data class SpringboardEditorialProductsConfig(
    @SerializedName("title")
    val title: String,
    @SerializedName("title_color")
    val titleColor: ColorGroup,
    @SerializedName("editorial_products")
    val products: List<String>,
)
