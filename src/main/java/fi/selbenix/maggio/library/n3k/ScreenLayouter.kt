/*
 * Derives the feed's column grid once, at construction, from the screen layout settings and the
 * view frame, and gives the results to expressions by name. A missing margin, gutter or row
 * spacing counts as zero.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.max

/**
 * The screen layout chosen for the view: columns, margins and spacing in dp. Expressions read it
 * as self.root: width (between the margins), columnWidth, numberOfColumns, margin, gutter,
 * viewWidth, viewHeight and isDarkMode.
 */
class ScreenLayouter(
    private val screenLayout: ScreenLayout,
    val viewInfo: ViewInfo,
    val backgroundColor: DisplayColorVariants?,
) : EvaluationNamespace {
    /** Names that the specification's and the screen layout's bindings give. */
    val bindings = MapNamespace()

    /**
     * At least one column, so columnWidth never divides by zero.
     */
    val numberOfColumns: Int = max(1, screenLayout.numberOfColumns)
    val margin: Double = screenLayout.margin ?: 0.0
    val gutter: Double = screenLayout.gutter ?: 0.0
    val rowSpacing: Double = screenLayout.rowSpacing ?: 0.0
    /**
     * Example: a 360 view with margin 16, gutter 8 and 2 columns gives width 328 and columnWidth
     * (328 - 8) / 2 = 160.
     */
    val width: Double = viewInfo.rect.width - 2 * margin
    val columnWidth: Double = (width - gutter * (numberOfColumns - 1)) / numberOfColumns

    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() = screenLayout.smallGroupItemReordering?.rule

    override fun get(name: String): Any? = when (name) {
        "width" -> width
        "columnWidth" -> columnWidth
        "numberOfColumns" -> numberOfColumns
        "margin" -> margin
        "gutter" -> gutter
        "viewWidth" -> viewInfo.rect.width
        "viewHeight" -> viewInfo.rect.height
        "isDarkMode" -> viewInfo.colorMode == ColorMode.DARK
        else -> null
    }

    override fun value(path: List<String>): Any? = EvaluationNamespace.DefaultImpls.value(this, path)
}
