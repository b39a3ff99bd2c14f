/*
 * Holds optional styling for settings screens, where each null field has no override.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Typeface
import androidx.annotation.ColorInt

data class UiConfig(
    val titleFont: Font?,
    @ColorInt val titleColor: Int?,
    @ColorInt val descriptionColor: Int?,
    val cardBackground: SettingsBackgroundConfig?,
    val toggleFont: Font?,
    @ColorInt val toggleSelectionColor: Int?
) {
    data class Font(val typeface: Typeface, val size: Float)
}
