package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.common.appconfig.ColorGroup

/**
 * Represents a common set of properties which can be applied on a [TextView].
 *
 * @property typefaceFactory A [Typeface] factory, invoked lazily on first access of [typeface]
 * @property textSizeSP Text size of a [TextView] in scaled points
 * @property color Color group of a [TextView]
 */
class TextViewStyle(
    val typefaceFactory: () -> Typeface,
    val textSizeSP: Float,
    val color: ColorGroup
) {
    /**
     * Built on first read only; later reads return the same Typeface without calling the factory
     * again.
     */
    val typeface by lazy { typefaceFactory() }

    /**
     * Resolved on every call with the given context, so the result follows the current theme.
     */
    fun color(context: Context): Int = color.colorForCurrentTheme(context)
}
