/*
 * Evaluates each argument in the caller's context, binds the values to the template parameter
 * names in an overlay namespace, then evaluates the stored expression there.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>,
) : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        val argValues = args.map { evaluate(it, context) }
        // zip stops at the shorter list, so surplus arguments or parameters get no map entry,
        // though every argument is still evaluated.
        val map = mapOf(*templateParams.zip(argValues).toTypedArray())
        val subContext = context.withOverlayNamespace(MapNamespace(map))
        return evaluate(expression, subContext)
    }
}
