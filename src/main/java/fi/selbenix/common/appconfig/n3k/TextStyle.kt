/*
 * Models the configuration's text styles before they are resolved. A style is either given
 * outright as a TextStyleValue or given as an expression. A TextStyleTemplate differs from a value
 * in that its alignment is an optional expression instead of a fixed TextAlignment. Colours hold
 * light and dark hex strings, or point into the evaluation namespace by a path of names.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * An Expression holds an ExpressionTreeNode where a fixed TextStyleValue would otherwise stand.
 */
sealed class TextStyle {
    data class Value(val value: TextStyleValue) : TextStyle()
    data class Expression(val expr: ExpressionTreeNode) : TextStyle()
}

/**
 * A text style. `font` names a FontFamily of the specification ("default" or absent: the system
 * font); `weight` is 100..900.
 */
data class TextStyleValue(
    val color: ColorVariantsOrReference,
    val size: ExpressionTreeNode,
    val alignment: TextAlignment,
    val font: String?,
    val weight: Int?,
    val style: FontStyle?,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
)

/**
 * A text style with parameters: the expressions may name the template's parameters, and
 * `alignment` may also name left, right, center or justified.
 */
data class TextStyleTemplate(
    val color: ColorVariantsOrReference,
    val size: ExpressionTreeNode,
    val alignment: ExpressionTreeNode?,
    val font: String?,
    val weight: Int?,
    val style: FontStyle?,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
)

sealed class TemplateBody {
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
}

/** Hex colours without '#' (RGB, RGBA, RRGGBB or RRGGBBAA); dark falls back to light. */
data class ColorVariants(val light: String, val dark: String?)

sealed class ColorVariantsOrReference {
    /**
     * asValue and asRef return this instance cast to that subtype, or null when it is the other
     * one, so callers can branch without a when.
     */
    val asValue: Value? get() = this as? Value
    val asRef: Ref? get() = this as? Ref

    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()

    /** A path of names looked up in the evaluation namespace, such as ["accent"]. */
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()
}

/** Channels from 0 to 1. */
data class Color(val r: Double, val g: Double, val b: Double, val a: Double)
