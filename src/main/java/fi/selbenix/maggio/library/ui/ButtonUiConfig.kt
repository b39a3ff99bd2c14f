/*
 * Immutable styling bundle for a button: font, text colour states, background and capitalisation.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList

data class ButtonUiConfig(
    val font: UiConfig.Font,
    val textColor: ColorStateList,
    val background: SettingsBackgroundConfig,
    val isAllCaps: Boolean
)
