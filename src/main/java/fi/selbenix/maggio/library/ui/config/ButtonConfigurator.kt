/*
 * Applies font, text size, text color and caps mode to Android button views, plus a rounded
 * bordered background for Button. The ButtonDisplayConfig overload resolves every value from
 * config and resources, then passes the results to the overload that takes an Int color. The
 * ColorStateList overload sets the same properties for callers that already hold state-dependent
 * colors.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ButtonUiConfig
import fi.selbenix.maggio.library.ui.config.ColorConfiguration.createButtonBackground as createRoundBorderBackground

/**
 * Each ColorGroup is resolved with the button's context, so the result follows that context's
 * current theme. The corner radius and stroke width come from dimension resources.
 */
internal fun configureButtonStyle(button: Button, buttonDisplayConfig: ButtonDisplayConfig) {
    configureButtonStyle(
        button,
        typeface(buttonDisplayConfig.font.name),
        buttonDisplayConfig.font.size,
        buttonDisplayConfig.textColor.colorForCurrentTheme(button.context),
        createRoundBorderBackground(
            button.resources.getDimension(R.dimen.m_button_corner_radius),
            buttonDisplayConfig.backgroundColor.colorForCurrentTheme(button.context),
            button.resources.getDimension(R.dimen.m_button_stroke_width),
            buttonDisplayConfig.borderColor.colorForCurrentTheme(button.context),
        ),
        buttonDisplayConfig.allCaps
    )
}

/**
 * Unlike configureButtonStyle, this leaves the background untouched and accepts any TextView.
 */
fun configureTextButtonStyle(button: TextView, buttonUiConfig: ButtonUiConfig) {
    button.apply {
        typeface = buttonUiConfig.font.typeface
        setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonUiConfig.font.size)
        setTextColor(buttonUiConfig.textColor)
        isAllCaps = buttonUiConfig.isAllCaps
    }
}

internal fun configureButtonStyle(
    button: Button,
    typeface: Typeface,
    textSize: Float,
    textColor: Int,
    background: Drawable,
    allCaps: Boolean,
) {
    button.apply {
        setTypeface(typeface)
        // The size is set in scaled pixels, so it follows the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        setTextColor(textColor)
        setBackground(background)
        isAllCaps = allCaps
    }
}

internal fun configureButtonStyle(
    button: Button,
    typeface: Typeface,
    textSize: Float,
    textColor: ColorStateList,
    background: Drawable,
    allCaps: Boolean,
) {
    button.apply {
        setTypeface(typeface)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        setTextColor(textColor)
        setBackground(background)
        isAllCaps = allCaps
    }
}
