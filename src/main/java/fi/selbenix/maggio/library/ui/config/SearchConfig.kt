/*
 * Bundles a search asset, a base URL template and a search color group.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class SearchConfig(
    val asset: String,
    val searchBaseUrlTemplate: String,
    val searchColorGroup: ColorGroup,
)
