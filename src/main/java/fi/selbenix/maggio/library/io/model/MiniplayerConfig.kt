/*
 * Groups four optional ColorGroup values for the miniplayer, any of which may be null.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

data class MiniplayerConfig(
    val backgroundColor: ColorGroup?,
    val tintColor: ColorGroup?,
    val progressColor: ColorGroup?,
    val progressBarColor: ColorGroup?,
)
