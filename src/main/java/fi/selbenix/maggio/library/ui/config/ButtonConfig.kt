/*
 * Pairs an asset string with a ColorGroup to describe one button.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class ButtonConfig(
    val asset: String,
    val colorGroup: ColorGroup,
)
