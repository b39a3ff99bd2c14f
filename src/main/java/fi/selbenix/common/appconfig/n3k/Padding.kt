/*
 * Each padding amount is a ParsedPadding: either a fixed number with its SizeUnit, or an
 * ExpressionTreeNode evaluated later. ElementPadding groups one, two or four such amounts.
 */
package fi.selbenix.common.appconfig.n3k

/** Padding of a box: one amount for all sides, vertical and horizontal, or each side. */
sealed class ElementPadding {
    data class Single(val padding: ParsedPadding) : ElementPadding()
    data class Directional(val v: ParsedPadding, val h: ParsedPadding) : ElementPadding()
    data class AllSides(val t: ParsedPadding, val r: ParsedPadding, val b: ParsedPadding, val l: ParsedPadding) : ElementPadding()
}

sealed class ParsedPadding {
    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()
    data class Expression(val node: ExpressionTreeNode) : ParsedPadding()
}
