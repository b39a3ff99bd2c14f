package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_ACTIVE_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_BACKGROUND_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_INACTIVE_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.DEFAULT_SEPARATOR_COLOR
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfigurationKt.setTabBarFont

/**
 * All values are non-null here; the secondary constructor fills in defaults for nulls.
 */
class BottomTabBarConfiguration(
    /**
     * Background color of the tab bar.
     */
    val backgroundColor: ColorGroup,
    /**
     * Color of the icon and title of the selected tab.
     */
    val activeColor: ColorGroup,
    /**
     * Color of the icons and titles of the unselected tabs.
     */
    val inactiveColor: ColorGroup,
    /**
     * Name of font file to be used for labels in the tab bar. Note that the name must
     * correspond with one of the font files ([fi.selbenix.maggio.library.assetpacks.AssetPack.fontFile]) of the AssetPack.
     */
    private val fontName: String?,
    /**
     * Size of the font used in labels in the tab bar.
     */
    val fontSize: Float,
    /**
     * Color of the separator bar drawn along the top of the tab bar.
     */
    val separatorBarColor: ColorGroup,
    /**
     * Hide the text under the tab icons in the tab bar.
     */
    val hideTitles: Boolean
) {

    /**
     * Uses the default value for every argument that is null
     */
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?
    ) : this(
        backgroundColor ?: DEFAULT_BACKGROUND_COLOR,
        activeColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveColor ?: DEFAULT_INACTIVE_COLOR,
        fontName,
        fontSize ?: 11f,
        separatorBarColor ?: DEFAULT_SEPARATOR_COLOR,
        hideTitles ?: false
    )

    companion object {
        // Same result as the secondary constructor given all nulls.
        fun defaultConfig(): BottomTabBarConfiguration = BottomTabBarConfiguration(
            DEFAULT_BACKGROUND_COLOR,
            DEFAULT_ACTIVE_COLOR,
            DEFAULT_INACTIVE_COLOR,
            null,
            11f,
            DEFAULT_SEPARATOR_COLOR,
            false
        )
    }

    /**
     * Looks for a font among the fonts of the [AssetPackHolder.assetPack], and returns this font, if found,
     * or the default bold font otherwise
     */
    private fun typeFace(): Typeface {
        // Falls back to bold when fontName is null, no asset pack is loaded, or the pack has no
        // such font file.
        fontName?.let { fontName ->
            val fontFile = AssetPackHolder.getAssetPack()?.fontFile(fontName)

            fontFile?.let {
                return Typeface.createFromFile(it)
            }
        }

        return Typeface.DEFAULT_BOLD
    }

    /**
     * Configure the tab bar to match the colors, fonts, titles and font size defined in this configuration object
     *
     * @param tabBar A reference to a BottomNavigationView
     */
    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // ColorStateList picks the first entry whose states match, so checked comes before the
        // negated unchecked entry.
        val colorStates: Array<IntArray> = arrayOf(
            intArrayOf(android.R.attr.state_checked), // Selected
            intArrayOf(-android.R.attr.state_checked) // Unselected
        )

        // Index-aligned with colorStates: active color for checked, inactive for unchecked.
        val colors = intArrayOf(
            activeColor.colorForCurrentTheme(tabBar.context),
            inactiveColor.colorForCurrentTheme(tabBar.context)
        )

        val colorStateList = ColorStateList(colorStates, colors)
        tabBar.itemIconTintList = colorStateList
        tabBar.itemTextColor = colorStateList

        // Replaces the whole background. The fill is drawn first so the separator paints over its
        // top strip.
        tabBar.background = object : MaterialShapeDrawable() {
            private val backgroundPaint = Paint().apply {
                color = backgroundColor.colorForCurrentTheme(tabBar.context)
            }

            private val separatorPaint = Paint().apply {
                color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            private val separatorHeight: Float = 1f

            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)

                // The 1 dp height is converted and truncated on each draw. At density 3 that gives
                // 3 px; at density 1.5 it gives 1 px.
                val separatorRect = Rect(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.top + Helpers.convertDpToPixels(tabBar.context, separatorHeight).toInt()
                )
                canvas.drawRect(separatorRect, separatorPaint)
            }
        }

        // When titles are hidden, no font or size is applied.
        if (hideTitles) {
            tabBar.labelVisibilityMode = com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
        } else {
            setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }
}
