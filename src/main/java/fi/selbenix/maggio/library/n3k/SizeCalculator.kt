/*
 * Measures each feed item on its own, at the origin, producing the SizedItem that positioning
 * places later. displayItems picks a layout through LayoutSelector, builds an evaluation context
 * whose self names describe the item, and hands the layout tree to a NodeMeasurer. The
 * NodeMeasurer walks the tree recursively. Styling boxes pad one child, containers stack or flow
 * their children, and forEach repeats a child for each list element. Texts are measured with
 * StaticLayout, images by size or aspect ratio, and rectangles by their size. Every node yields a
 * Laid with its size and positioned children. An error while measuring one item drops only that
 * item, with a warning.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextStyle
import java.net.URL
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Lays out each item alone, at the origin: picks its layout, evaluates the layout tree for it and
 * measures it. Ignored items and items without a layout are left out. A forced height (from a
 * modifier) becomes the item's height, and the spacers of its vertical containers take the rest.
 */
class SizeCalculator(
    private val layoutSelector: LayoutSelector,
    private val namespace: EvaluationNamespace,
    private val makeContext: (EvaluationNamespace) -> EvaluationContext,
    private val screenLayouter: ScreenLayouter,
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
) {
    /**
     * Output keeps input order, minus the dropped items. Modifiers are looked up by the article's
     * original index, so only articles can get a forced height or omitted placeholders.
     */
    fun displayItems(itemInfos: List<ItemInfo>, modifiers: StylingLayoutModifiers): List<SizedItem> =
        itemInfos.mapNotNull { itemInfo ->
            val layout = when (val selected = layoutSelector.layout(itemInfo, namespace)) {
                SelectedLayout.Ignore -> return@mapNotNull null
                // Unlike Ignore, a missing layout is logged before the item is dropped.
                SelectedLayout.NotFound -> {
                    log.warn("No layout found for item", context = mapOf("item" to describe(itemInfo)))
                    return@mapNotNull null
                }
                is SelectedLayout.Layout -> selected.itemLayout.layout
            }
            val originalIndex = (itemInfo as? ItemInfo.Article)?.info?.article?.originalIndex
            val forcedHeight = originalIndex?.let { modifiers.forcedHeight(it) }
            // Omission is all or nothing for an article: every image id listed by the spec's
            // removeAdjacentPlaceholderImages modifier is omitted, but only for images without a
            // URL (see image).
            val omittedImageIds = if (originalIndex != null && modifiers.shouldOmitPlaceholder(originalIndex)) {
                layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages?.id.orEmpty().toSet()
            } else {
                emptySet()
            }
            // A new context is made for each item, with self overlaid on the shared namespace.
            val context = makeContext(namespace).withOverlayNamespace(MapNamespace(mapOf("self" to selfNames(itemInfo))))
            // Any exception while measuring, evaluation errors included, drops only this item
            // after a warning. A null result, from a layout that shows nothing, drops the item
            // silently.
            val laid = try {
                NodeMeasurer(context, omittedImageIds).measure(layout, screenLayouter.width, forcedHeight)
            } catch (e: Exception) {
                log.warn("Error laying out item", e, mapOf("item" to describe(itemInfo)))
                null
            } ?: return@mapNotNull null
            // A feed item is always a styling box, so a bare top-level node gets an empty one.
            val top = if (laid.item is DisplayItem.Styling) laid else Laid(container(listOf(laid.item)), laid.width, laid.height, listOf(laid.at(0.0, 0.0)))
            // The frame's height is the forced height when there is one, even if the content
            // measured taller.
            SizedItem(itemInfo, top.at(0.0, 0.0, height = forcedHeight ?: top.height))
        }

    /** The names a layout sees as self, as LayoutSelector gives them to conditionals. */
    private fun selfNames(itemInfo: ItemInfo): Map<String, Any> = when (itemInfo) {
        is ItemInfo.Article -> mapOf(
            "article" to EvaluationNamespaceArticleWrapper(itemInfo.info.article),
            "articleInfo" to itemInfo.info,
            "root" to screenLayouter,
        )
        is ItemInfo.Title -> mapOf("titleInfo" to itemInfo.info, "root" to screenLayouter)
        is ItemInfo.BannerAd -> mapOf("titleInfo" to itemInfo.info, "root" to screenLayouter)
    }

    /**
     * Used only in log messages.
     */
    private fun describe(itemInfo: ItemInfo): String = when (itemInfo) {
        is ItemInfo.Article -> "article ${itemInfo.info.article.publisherId}"
        is ItemInfo.Title -> "title ${itemInfo.info.title}"
        is ItemInfo.BannerAd -> "banner ${itemInfo.info.bannerAd.id}"
    }

    /** A measured node: its display item, size and positioned children. */
    private class Laid(
        val item: DisplayItem,
        val width: Double,
        val height: Double,
        val children: List<PositionedItem> = emptyList(),
        val isSpacer: Boolean = false,
        /** The width the node needs in a flow line: a text's longest line. */
        val intrinsicWidth: Double = width,
    ) {
        /**
         * Positions the node's display item with the same children; width and height can be
         * overridden, as stack and flow do.
         */
        fun at(x: Double, y: Double, width: Double = this.width, height: Double = this.height) =
            PositionedItem(LayoutRect(x, y, width, height), item, children)
    }

    /**
     * A transparent styling box with no padding, border, shadow, scroll background, anchor or tap
     * target, used to group children.
     */
    private fun container(children: List<DisplayItem>) = DisplayItem.Styling(
        children, null, DisplayColorVariants.transparent, null, null, 0.0, null, null, null, null,
    )

    /**
     * Carries one item's context and omitted image ids through a recursive measurement. It is an
     * inner class, so it can reach the layout spec, the screen layouter and the log.
     */
    private inner class NodeMeasurer(private val context: EvaluationContext, private val omittedImageIds: Set<String>) {
        // Text is measured at the view's density, which FontSpan also uses to size the font.
        private val density = screenLayouter.viewInfo.density

        /** Null when the node shows nothing: no text, no image, no children. */
        fun measure(node: LayoutNode, available: Double, targetHeight: Double?, context: EvaluationContext = this.context): Laid? =
            when (node) {
                is LayoutNode.StylingContent -> styling(node.node, available, targetHeight, context)
                is LayoutNode.ContainerContent -> container(node.node, available, targetHeight, context)
                is LayoutNode.Text -> text(node.node, available, context)
                is LayoutNode.ForEach -> forEach(node.node, available, context)
                is LayoutNode.Fragment -> when (val fragment = layoutSpec.fragmentLayouts.firstOrNull { it.name == node.node.name }) {
                    // A missing fragment yields nothing, not an error, so the rest of the item
                    // still lays out.
                    null -> {
                        log.warn("No fragment layout named ${node.node.name}")
                        null
                    }
                    else -> measure(fragment.layout, available, targetHeight, context)
                }
                is LayoutNode.Image -> image(node.node, available, context)
                is LayoutNode.Rectangle -> rectangle(node.node, available, context)
                // Zero-sized; stack gives spacers their share of a target height.
                LayoutNode.Spacer -> Laid(DisplayItem.Spacer, 0.0, 0.0, isSpacer = true)
            }

        private fun styling(node: StylingContentNode, available: Double, targetHeight: Double?, context: EvaluationContext): Laid {
            // An explicit width wins over the available width, and the child gets the width inside
            // the padding. Example: available 300 with 16 padding on every side gives the child
            // 268.
            val width = number(node.width, context) ?: available
            val padding = insets(node.padding, context)
            // The target height applies only when there is no explicit height, and it reaches the
            // child less the vertical padding.
            val height = number(node.height, context) ?: targetHeight
            val child = node.child?.let { measure(it, width - padding.width, height?.let { h -> h - padding.height }, context) }
            // The child sits inside the padding, offset by the left and top insets.
            val children = listOfNotNull(child?.at(padding.left, padding.top))
            // A shadow without a colour is dropped altogether.
            val shadow = node.shadow?.let { shadow ->
                color(shadow.color, context)?.let {
                    DisplayShadow(it, number(shadow.radius, context) ?: 0.0, Size(number(shadow.x, context) ?: 0.0, number(shadow.y, context) ?: 0.0))
                }
            }
            val item = DisplayItem.Styling(
                children.map { it.displayItem },
                padding,
                color(node.backgroundColor, context) ?: DisplayColorVariants.transparent,
                color(node.borderColor, context),
                number(node.borderWidth, context),
                number(node.cornerRadius, context) ?: 0.0,
                shadow,
                color(node.scrollBackground, context),
                node.anchor?.let { evaluate(it, context) }?.toString(),
                node.tapTarget?.let { evaluate(it, context) },
            )
            // Without any height, the box wraps its child plus the padding; with no child it is
            // just the padding.
            return Laid(item, width, height ?: ((child?.height ?: 0.0) + padding.height), children)
        }

        private fun container(node: ContainerContentNode, available: Double, targetHeight: Double?, context: EvaluationContext): Laid? {
            val spacing = number(node.spacing, context) ?: 0.0
            // Children are measured one by one at the full width with no target height. Null
            // results drop out, so an empty text leaves no gap or spacing.
            val children = node.children.mapNotNull { measure(it, available, null, context) }
            return when (node.childLayout) {
                // Only vertical stacks get the target height; flows ignore it.
                ChildLayout.LINEAR_VERTICAL -> stack(children, available, spacing, targetHeight, node.flowAlignment == FlowAlignment.CENTER)
                ChildLayout.FLOW_HORIZONTAL -> flow(children, available, spacing, node.flowAlignment == FlowAlignment.CENTER)
            }
        }

        /** Top to bottom; under a target height the spacers share what is left. */
        private fun stack(children: List<Laid>, available: Double, spacing: Double, targetHeight: Double?, centered: Boolean): Laid? {
            if (children.isEmpty()) {
                return null
            }
            // Example: children of height 20, 0 (a spacer) and 30 with spacing 10 give 70, and a
            // target of 100 gives the spacer 30.
            val contentHeight = children.sumOf { it.height } + spacing * (children.size - 1)
            val spacers = children.count { it.isSpacer }
            // Extra space is shared out only when the content is shorter than the target. When the
            // content overflows, spacers stay at zero and nothing shrinks.
            val spacerShare = if (targetHeight != null && spacers > 0) max(0.0, targetHeight - contentHeight) / spacers else 0.0
            var y = 0.0
            val positioned = children.map { child ->
                val height = child.height + if (child.isSpacer) spacerShare else 0.0
                // Children are centred within the stack's available width.
                val x = if (centered) (available - child.width) / 2.0 else 0.0
                child.at(x, y, height = height).also { y += height + spacing }
            }
            // After the loop, y holds one spacing too many, hence the subtraction. A stack always
            // reports the full available width.
            return Laid(container(positioned.map { it.displayItem }), available, y - spacing, positioned)
        }

        /** Left to right in lines that wrap at the available width; texts take their own width. */
        private fun flow(children: List<Laid>, available: Double, spacing: Double, centered: Boolean): Laid? {
            if (children.isEmpty()) {
                return null
            }
            val positioned = mutableListOf<PositionedItem>()
            var line = mutableListOf<PositionedItem>()
            var x = 0.0
            var lineTop = 0.0
            var lineHeight = 0.0
            // Centres a finished line on its last item's right edge, then moves the line to the
            // output. The frames are shifted in place, which relies on LayoutRect being mutable.
            fun endLine() {
                val shift = if (centered && line.isNotEmpty()) (available - (line.last().frame.maxX)) / 2.0 else 0.0
                line.forEach { it.frame.x += shift }
                positioned += line
                line = mutableListOf()
            }
            for (child in children) {
                val width = child.intrinsicWidth
                // A line always takes its first item, even one that is too wide; the 0.5 absorbs
                // rounding.
                if (line.isNotEmpty() && x + width > available + 0.5) {
                    endLine()
                    x = 0.0
                    // The next line starts below the previous line's tallest item, plus the
                    // spacing.
                    lineTop += lineHeight + spacing
                    lineHeight = 0.0
                }
                // Items are placed at their intrinsic width, so a text takes the width of its
                // longest line instead of the full width.
                line += child.at(x, lineTop, width = width)
                x += width + spacing
                lineHeight = max(lineHeight, child.height)
            }
            // Flushes the last line, which the loop itself never ends.
            endLine()
            // The height is the top of the last line plus that line's tallest item.
            return Laid(container(positioned.map { it.displayItem }), available, lineTop + lineHeight, positioned)
        }

        private fun forEach(node: ForEachNode, available: Double, context: EvaluationContext): Laid? {
            // A value that is not a list shows nothing. Null elements are skipped but keep their
            // place, so indexes match the source list.
            val items = evaluate(node.items, context) as? List<*> ?: return null
            val children = items.withIndex().mapNotNull { (index, item) ->
                item ?: return@mapNotNull null
                // Each element is bound to the node's variable, and its position to the variable's
                // name plus "Index", as a Double.
                val itemContext = context.withOverlayNamespace(MapNamespace(mapOf(node.variable to item, node.variable + "Index" to index.toDouble())))
                measure(node.child, available, null, itemContext)
            }
            // The repeated children stack vertically, and the spacing is evaluated in the outer
            // context, not for each element.
            return stack(children, available, number(node.spacing, context) ?: 0.0, null, false)
        }

        private fun text(node: TextNode, available: Double, context: EvaluationContext): Laid? {
            // A null or empty text, or a style that cannot be resolved, removes the node entirely.
            val text = node.text.let { evaluate(it, context) }?.toString()?.takeIf { it.isNotEmpty() } ?: return null
            val style = textStyle(node.style, context) ?: return null
            val padding = insets(node.padding, context)
            val letterSpacing = number(style.letterSpacing, context) ?: 0.0
            // Line spacing is given in dp and converted to pixels, because StaticLayout measures
            // in pixels.
            val lineSpacing = (number(style.lineSpacing, context) ?: 0.0) * density
            val lineHeightMultiplier = number(style.lineHeightMultiplier, context) ?: 1.0
            val string = SpannableString(text)
            val whole = Spanned.SPAN_INCLUSIVE_INCLUSIVE
            // The spans cover the whole text, inclusive at both ends, and the same styled string
            // goes into the display item.
            string.setSpan(FontSpan(style.font.fontDescriptor.typeface, style.font.fontDescriptor.size), 0, text.length, whole)
            string.setSpan(ForegroundColorSpan(style.color.color(screenLayouter.viewInfo.colorMode)), 0, text.length, whole)
            string.setSpan(AlignmentSpan.Standard(style.alignment.layoutAlignment), 0, text.length, whole)

            // Measured as the feed's labels draw it: in pixels, with the same line settings.
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            // The paint's density lets FontSpan turn the dp font size into pixels.
            paint.density = density.toFloat()
            paint.letterSpacing = letterSpacing.toFloat()
            // At least one pixel, so even a negative width still builds a layout. Example: 100 dp
            // less 8 of padding at density 2.75 gives 253 px.
            val widthInPixels = max(1, floor((available - padding.width) * density).toInt())
            val builder = StaticLayout.Builder.obtain(string, 0, string.length, paint, widthInPixels)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            // Line spacing from fallback fonts is available only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setUseLineSpacingFromFallbacks(true)
            }
            val layout = builder.build()
            // The longest line, back in dp and rounded up; only flow uses it.
            val textWidth = (0 until layout.lineCount).maxOfOrNull { layout.getLineWidth(it) }?.let { ceil(it / density) } ?: 0.0
            // The height in dp: the layout's pixel height divided by the density, plus the padding
            // and the style's extra height.
            val height = layout.height / density + padding.height + (number(style.extraHeight, context) ?: 0.0)
            val item = DisplayItem.Text(
                string,
                padding,
                lineSpacing,
                lineHeightMultiplier,
                letterSpacing,
                color(node.backgroundColor, context) ?: DisplayColorVariants.transparent,
                node.tapTarget?.let { evaluate(it, context) },
            )
            // A stack gives the text the full available width. A flow gives it its longest line
            // plus padding and one dp of slack, capped at the available width.
            return Laid(item, available, height, intrinsicWidth = minOf(available, textWidth + padding.width + 1.0))
        }

        /** A style given inline, or by an expression: a style name, a template call or a value. */
        private fun textStyle(style: TextStyle, context: EvaluationContext): DisplayTextStyle? {
            // An expression that evaluates to a wrapped style is used directly; any other result
            // goes to DisplayTextStyle.make.
            if (style is TextStyle.Expression) {
                (evaluate(style.expr, context) as? EvaluationNamespaceTextStyleWrapper)?.let { return it.style }
            }
            return DisplayTextStyle.make(style, log, context.typefaceMetrics, context)
        }

        private fun image(node: ImageNode, available: Double, context: EvaluationContext): Laid? {
            // A URL string that does not parse counts as no URL.
            val url = node.url?.let { evaluate(it, context) }?.toString()?.let { runCatching { URL(it) }.getOrNull() }
            // Omission hits only images without a URL; an image with a URL is kept even when its
            // id is listed.
            if (url == null && node.id != null && node.id in omittedImageIds) {
                return null
            }
            // The placeholder is used only when there is no URL; with neither, the image shows
            // nothing and takes no space.
            val placeholder = if (url == null) node.placeholder?.let { context.assetAccess.drawable(it) } else null
            if (url == null && placeholder == null) {
                return null
            }
            val width = number(node.width, context) ?: available
            // Without a height, the aspect ratio sets it, defaulting to 1.5: a width of 300 gives
            // a height of 200.
            val height = number(node.height, context) ?: (width / (number(node.aspectRatio, context) ?: 1.5))
            val item = DisplayItem.Image(
                node.id,
                placeholder,
                url,
                Size(width, height),
                node.sizeParameters,
                node.mode,
                node.crop,
                color(node.backgroundColor, context) ?: DisplayColorVariants.transparent,
                node.tapTarget?.let { evaluate(it, context) },
            )
            return Laid(item, width, height)
        }

        private fun rectangle(node: RectangleNode, available: Double, context: EvaluationContext): Laid {
            // A gradient takes precedence over a plain colour, and any gradient colour that does
            // not resolve becomes transparent.
            val background = node.gradient?.let { gradient ->
                DisplayItem.Rectangle.Background.Gradient(
                    DisplayGradient(
                        LayoutPoint(gradient.startX, gradient.startY),
                        LayoutPoint(gradient.endX, gradient.endY),
                        gradient.kind,
                        gradient.colors.map { color(it, context) ?: DisplayColorVariants.transparent },
                        gradient.locations,
                    )
                )
            } ?: DisplayItem.Rectangle.Background.Color(color(node.color, context) ?: DisplayColorVariants.transparent)
            // The default height is 1 dp and the default width is the available width, so a
            // rectangle without a size draws a thin full-width line.
            return Laid(DisplayItem.Rectangle(background), number(node.width, context) ?: available, number(node.height, context) ?: 1.0)
        }

        // Lenient, unlike the evaluator's own number check: numeric strings parse, and anything
        // else becomes null so that the caller's default applies.
        private fun number(node: ExpressionTreeNode?, context: EvaluationContext): Double? =
            node?.let { evaluate(it, context) }?.forceAsDouble()

        /** A colour from the namespace (a spec colour), or a hex string. */
        private fun color(node: ExpressionTreeNode?, context: EvaluationContext): DisplayColorVariants? =
            when (val value = node?.let { evaluate(it, context) }) {
                // Any value other than null, a prepared colour or a string throws BadType, which
                // drops the whole item in displayItems.
                null -> null
                is DisplayColorVariants -> value
                is String -> DisplayColorVariants.specColors(ColorVariants(value, null))
                else -> throw EvaluationError.BadType("colour", value::class.java.simpleName)
            }

        // Fixed paddings are converted by unit through the context's scaler, and expression
        // paddings evaluate to dp or fall back to 0.
        private fun insets(padding: ElementPadding?, context: EvaluationContext): EdgeInsets {
            fun amount(padding: ParsedPadding): Double = when (padding) {
                is ParsedPadding.Value -> context.scaler.scale(padding.amount, padding.unit)
                is ParsedPadding.Expression -> number(padding.node, context) ?: 0.0
            }
            // Directional padding uses v for top and bottom and h for left and right.
            return when (padding) {
                null -> EdgeInsets.zero
                is ElementPadding.Single -> amount(padding.padding).let { EdgeInsets(it, it, it, it) }
                is ElementPadding.Directional -> EdgeInsets(amount(padding.v), amount(padding.h), amount(padding.v), amount(padding.h))
                is ElementPadding.AllSides -> EdgeInsets(amount(padding.t), amount(padding.l), amount(padding.b), amount(padding.r))
            }
        }
    }

    /** Typeface and size in dp, scaled by the density of the paint that draws it. */
    private class FontSpan(private val typeface: Typeface, private val size: Double) : MetricAffectingSpan() {
        /**
         * Applied both when measuring and when drawing, so the measured size matches the drawn
         * one.
         */
        override fun updateMeasureState(paint: TextPaint) = apply(paint)

        override fun updateDrawState(paint: TextPaint) = apply(paint)

        private fun apply(paint: TextPaint) {
            paint.typeface = typeface
            // The size is in dp, and multiplying by the paint's density gives pixels; this is why
            // the measuring paint sets its density.
            paint.textSize = (size * paint.density).toFloat()
        }
    }
}
