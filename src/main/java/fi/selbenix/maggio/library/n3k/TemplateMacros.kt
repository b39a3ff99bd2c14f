/*
 * Turns the layout specification's text style templates into named macros, and expands one when an
 * expression calls it. The call's arguments are evaluated in the caller's context and bound by
 * position to the template's parameter names. A sub-context is then layered on top, in which both
 * the bound arguments and the text alignment names can be looked up. The template's alignment and
 * spacing expressions are evaluated in that sub-context before the finished style value is turned
 * into a DisplayTextStyle.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/** The specification's templates as macros, by name. */
class Templates(layoutSpec: LayoutSpecification) {
    /**
     * Built once, when the Templates object is constructed, from the specification's template
     * list.
     */
    val macros: Map<String, Macro> = layoutSpec.templates.makeMacrosDict()
}

/**
 * Expands a text style template: the arguments are bound to the parameters, and the style is
 * resolved with them (its size, colour reference and spacings may name them), giving a
 * DisplayTextStyle, or null when it does not resolve.
 */
class TextStyleMacro(private val template: TextStyleTemplate, private val templateParams: List<String>) : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        // zip stops at the shorter list, so arguments beyond the parameters are ignored and
        // missing ones leave their parameters unbound. An argument that evaluates to null is
        // dropped rather than bound to null.
        val arguments = templateParams.zip(args.map { evaluate(it, context) })
            .mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
        val subContext = context.withOverlayNamespace(ReadOnlySplitNamespace(textAlignmentsNamespace.value, MapNamespace(arguments)))
        // Spacings are kept as expressions in the style, so they are evaluated here, while the
        // arguments are bound.
        fun resolved(node: ExpressionTreeNode?): ExpressionTreeNode? =
            node?.let { evaluate(it, subContext)?.forceAsDouble() }?.let { ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(it)) }
        // The alignment falls back to LEFT when the template has none or its expression does not
        // evaluate to a TextAlignment. Colour, size, font, weight and style are copied from the
        // template unchanged.
        val value = TextStyleValue(
            color = template.color,
            size = template.size,
            alignment = template.alignment?.let { evaluate(it, subContext) as? TextAlignment } ?: TextAlignment.LEFT,
            font = template.font,
            weight = template.weight,
            style = template.style,
            extraHeight = resolved(template.extraHeight),
            letterSpacing = resolved(template.letterSpacing),
            lineHeightMultiplier = resolved(template.lineHeightMultiplier),
            lineSpacing = resolved(template.lineSpacing),
        )
        // The caller's typeface metrics are used, together with the sub-context, so that size and
        // colour references to parameters resolve during the make step. Each expansion gets its
        // own new StylingLog.
        return DisplayTextStyle.make(value, StylingLog(), context.typefaceMetrics, subContext)
    }
}
