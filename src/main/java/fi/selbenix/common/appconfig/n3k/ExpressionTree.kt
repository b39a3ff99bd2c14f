/*
 * Expression trees of the styling language. Operations nest two operand nodes, atoms are the
 * leaves, and a reference atom is a chain of specifiers followed through next until it is null.
 */
package fi.selbenix.common.appconfig.n3k

/** An expression of the styling language: an atom, or an operator over two operands. */
sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()

    data class Operation(
        val operator: ExpressionOperator,
        val left: ExpressionTreeNode,
        val right: ExpressionTreeNode,
    ) : ExpressionTreeNode()
}

sealed class ExpressionTreeAtom {
    /**
     * Numbers are held as Double, so an integer such as 3 is stored as 3.0.
     */
    data class Number(val number: Double) : ExpressionTreeAtom()

    /** A length: `v` in unit `u`, read from the object under "n_u". */
    data class NumberAndUnit(val v: Double, val u: SizeUnit) : ExpressionTreeAtom()

    /**
     * Named String, this class hides kotlin.String inside ExpressionTreeAtom, which is why its
     * field spells out kotlin.String.
     */
    data class String(val string: kotlin.String) : ExpressionTreeAtom()

    data class Reference(val ref: ExpressionTreeReferenceSpecifier) : ExpressionTreeAtom()
}

/**
 * One step of a reference: a name, an index or a call, followed by the next step. With
 * `optional` set, a null value before this step ends the reference with null instead of an error.
 */
sealed class ExpressionTreeReferenceSpecifier {
    /**
     * For a reference read as a name, then an index, then a call, the chain is Name(next =
     * Index(next = Call(next = null))).
     */
    abstract val next: ExpressionTreeReferenceSpecifier?
    abstract val optional: Boolean

    data class Name(
        val name: String,
        override val next: ExpressionTreeReferenceSpecifier?,
        override val optional: Boolean,
    ) : ExpressionTreeReferenceSpecifier()

    /**
     * The index is itself an expression, so it can be computed rather than only being a literal
     * number; the same holds for each call argument.
     */
    data class Index(
        val index: ExpressionTreeNode,
        override val next: ExpressionTreeReferenceSpecifier?,
        override val optional: Boolean,
    ) : ExpressionTreeReferenceSpecifier()

    data class Call(
        val arguments: List<ExpressionTreeNode>,
        override val next: ExpressionTreeReferenceSpecifier?,
        override val optional: Boolean,
    ) : ExpressionTreeReferenceSpecifier()
}
