/*
 * Interprets parsed expression trees against an evaluation context. evaluate turns atoms into
 * literal values, scaled lengths or reference lookups, and hands operations to operate. resolve
 * walks a reference chain one step at a time through names, indexes and calls, and reads names
 * from maps, lists and strings through asNamespace. A call step runs a macro with its unevaluated
 * argument trees, or a function with evaluated arguments; makeStandardFunctionsMap supplies the
 * built-in functions. A type mismatch throws EvaluationError.BadType. The only exceptions are
 * truthiness, string concatenation and equality between an enum and a string.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/** A template that expands with its arguments unevaluated, in the caller's context. */
interface Macro {
    /**
     * Gets the raw argument trees, so it decides which of them to evaluate, and in what context.
     */
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}

/** A function of the expression language: it gets its arguments evaluated. */
fun interface ExpressionFunction {
    /**
     * resolve evaluates the arguments in order before the call, so a function never sees
     * expression trees.
     */
    fun call(arguments: List<Any?>): Any?
}

/**
 * Evaluates an expression. Numbers are Doubles, lengths are converted to dp by the context's
 * scaler, and references are looked up in the context's namespace.
 */
fun evaluate(node: ExpressionTreeNode, context: EvaluationContext): Any? = when (node) {
    is ExpressionTreeNode.Atom -> when (val atom = node.atom) {
        is ExpressionTreeAtom.Number -> atom.number
        is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.v, atom.u)
        is ExpressionTreeAtom.String -> atom.string
        is ExpressionTreeAtom.Reference -> resolve(atom.ref, context)
    }
    is ExpressionTreeNode.Operation -> operate(node, context)
}

/** The expression's truth: false for null, false, zero and empty strings or lists. */
fun evaluateConditional(node: ExpressionTreeNode, context: EvaluationContext): Boolean =
    isTruthy(evaluate(node, context))

/** The value as a namespace that names can be read from, or null when it has no names. */
fun asNamespace(value: Any): EvaluationNamespace? = when (value) {
    is EvaluationNamespace -> value
    is Map<*, *> -> MapNamespace(value.entries.filter { it.key is String && it.value != null }.associate { it.key as String to it.value!! })
    is List<*> -> MapNamespace(listOfNotNull("count" to value.size, "isEmpty" to value.isEmpty(), value.firstOrNull()?.let { "first" to it }).toMap())
    is String -> MapNamespace(mapOf("count" to value.length, "isEmpty" to value.isEmpty()))
    else -> null
}

/** Numbers and numeric strings as Double; anything else null. */
fun Any.forceAsDouble(): Double? = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull()
    else -> null
}

/**
 * Each call builds a new map. The numeric functions throw BadType on any argument that is not a
 * Number, including numeric strings, because number does not parse. min and max with no arguments
 * give null. round goes through Long with ties towards positive infinity, so round(2.5) is 3.0 and
 * round(-2.5) is -2.0.
 */
fun makeStandardFunctionsMap(): Map<String, Any> = mapOf(
    "not" to ExpressionFunction { args -> !isTruthy(args.firstOrNull()) },
    "min" to ExpressionFunction { args -> args.map { number(it) }.minOrNull() },
    "max" to ExpressionFunction { args -> args.map { number(it) }.maxOrNull() },
    "round" to ExpressionFunction { args -> number(args.firstOrNull()).roundToLong().toDouble() },
    "floor" to ExpressionFunction { args -> floor(number(args.firstOrNull())) },
    "ceil" to ExpressionFunction { args -> ceil(number(args.firstOrNull())) },
    "uppercase" to ExpressionFunction { args -> args.firstOrNull()?.toString()?.uppercase() },
    "count" to ExpressionFunction { args ->
        when (val value = args.firstOrNull()) {
            is Collection<*> -> value.size.toDouble()
            is String -> value.length.toDouble()
            // A missing argument counts as zero, not as an error, and the result is a Double like
            // other numbers of the language.
            null -> 0.0
            else -> throw EvaluationError.BadType("list or string", typeName(value))
        }
    },
)

/**
 * The one truthiness rule for conditionals, not, and the logical operators. Any other object, such
 * as a namespace or a function, is true. Numbers are compared as Double, so 0, 0L and -0.0 are
 * false and NaN is true.
 */
internal fun isTruthy(value: Any?): Boolean = when (value) {
    null -> false
    is Boolean -> value
    is Number -> value.toDouble() != 0.0
    is String -> value.isNotEmpty()
    is Collection<*> -> value.isNotEmpty()
    else -> true
}

/**
 * Used only in error messages; null is named explicitly because it has no class.
 */
private fun typeName(value: Any?): String = value?.let { it::class.java.simpleName } ?: "null"

/**
 * Strict: only Number instances pass, so the string "3" fails here even though forceAsDouble would
 * accept it.
 */
private fun number(value: Any?): Double =
    (value as? Number)?.toDouble() ?: throw EvaluationError.BadType("number", typeName(value))

/**
 * A reference must start with a name, which is looked up in the context's namespace; each later
 * step works on the value so far. If the value is null before a step, the chain returns null when
 * that step is optional and otherwise fails as a lookup of the first name. Example: with a.b null,
 * a.b?.c gives null, while a.b.c throws NameLookupInContextFailed.
 */
private fun resolve(reference: ExpressionTreeReferenceSpecifier, context: EvaluationContext): Any? {
    val first = reference as? ExpressionTreeReferenceSpecifier.Name
        ?: throw EvaluationError.BadType("a name", reference::class.java.simpleName)
    if (first.name.isEmpty()) {
        throw EvaluationError.EmptyName
    }
    // A null here is not an error by itself; it only fails when a further non-optional step
    // follows.
    var current: Any? = context.namespace.get(first.name)
    var step = first.next
    while (step != null) {
        val value = current
        if (value == null) {
            if (step.optional) {
                return null
            }
            throw NameLookupInContextFailed(first.name, EvaluationError.BadType("a value before ${step::class.java.simpleName}", "null"))
        }
        // Name steps go through asNamespace, so list.count and string.isEmpty work. Index steps
        // evaluate their index in the same context. Call steps need a Macro or an
        // ExpressionFunction.
        current = when (step) {
            is ExpressionTreeReferenceSpecifier.Name -> (asNamespace(value)
                ?: throw EvaluationError.BadType("EvaluationNamespace", typeName(value))).get(step.name)
            is ExpressionTreeReferenceSpecifier.Index -> index(value, evaluate(step.index, context))
            is ExpressionTreeReferenceSpecifier.Call -> when (value) {
                is Macro -> value.run(step.arguments, context)
                is ExpressionFunction -> value.call(step.arguments.map { evaluate(it, context) })
                else -> throw EvaluationError.BadType("function", typeName(value))
            }
        }
        step = step.next
    }
    return current
}

/**
 * A numeric index on a list is truncated to Int and gives null when out of range: index 1.9 reads
 * element 1, and -1 gives null. A string index on any value reads a name, so m["k"] is the same as
 * m.k.
 */
private fun index(value: Any, index: Any?): Any? = when {
    value is List<*> && index is Number -> value.getOrNull(index.toInt())
    index is String -> (asNamespace(value) ?: throw EvaluationError.BadType("EvaluationNamespace", typeName(value))).get(index)
    else -> throw EvaluationError.BadType("list index or name", typeName(index))
}

private fun operate(node: ExpressionTreeNode.Operation, context: EvaluationContext): Any? {
    // The logical operators give the operand that decides the result, so `a && b || c` picks a
    // value; the right operand is evaluated only when it decides.
    when (node.operator) {
        ExpressionOperator.AND -> return evaluate(node.left, context).let { if (isTruthy(it)) evaluate(node.right, context) else it }
        ExpressionOperator.OR -> return evaluate(node.left, context).let { if (isTruthy(it)) it else evaluate(node.right, context) }
        // Only a null left value falls through; false, 0 and empty strings are kept, unlike with
        // OR.
        ExpressionOperator.NIL_COALESCE -> return evaluate(node.left, context) ?: evaluate(node.right, context)
        else -> Unit
    }
    // Every other operator evaluates both sides, left first, before it checks any types.
    val left = evaluate(node.left, context)
    val right = evaluate(node.right, context)
    return when (node.operator) {
        // Two numbers add as Doubles. Otherwise a string on either side turns the operation into
        // concatenation, with null printed as empty text: "n=" + 2.0 gives "n=2.0", and null + "x"
        // gives "x".
        ExpressionOperator.ADDITION ->
            if (left is Number && right is Number) {
                left.toDouble() + right.toDouble()
            } else if (left is String || right is String) {
                (left ?: "").toString() + (right ?: "").toString()
            } else {
                throw EvaluationError.BadType("numbers or strings", "${typeName(left)} + ${typeName(right)}")
            }
        ExpressionOperator.SUBTRACTION -> number(left) - number(right)
        ExpressionOperator.MULTIPLICATION -> number(left) * number(right)
        // Plain Double division, so dividing by zero gives Infinity or NaN, not an error.
        ExpressionOperator.DIVISION -> number(left) / number(right)
        // Equality never throws; values of mismatched types fall through to Any equality and
        // compare unequal.
        ExpressionOperator.EQUALS -> valuesEqual(left, right)
        ExpressionOperator.NOT_EQUALS -> !valuesEqual(left, right)
        // Ordering accepts only two numbers or two strings. Strings compare by UTF-16 code unit,
        // so "B" < "a".
        ExpressionOperator.LT -> compare(left, right) < 0
        ExpressionOperator.GT -> compare(left, right) > 0
        ExpressionOperator.LTE -> compare(left, right) <= 0
        ExpressionOperator.GTE -> compare(left, right) >= 0
        // These three operators have already returned above; they are listed so the when stays
        // exhaustive over the enum.
        ExpressionOperator.AND, ExpressionOperator.OR, ExpressionOperator.NIL_COALESCE -> throw IllegalStateException()
    }
}

/** Numbers compare by value, and an enum equals a string with its name in any case. */
private fun valuesEqual(left: Any?, right: Any?): Boolean = when {
    // An Int count equals a Double literal here, which Any equality alone would not allow.
    left is Number && right is Number -> left.toDouble() == right.toDouble()
    left is Enum<*> && right is String -> left.name.equals(right, ignoreCase = true)
    left is String && right is Enum<*> -> right.name.equals(left, ignoreCase = true)
    else -> left == right
}

private fun compare(left: Any?, right: Any?): Int = when {
    left is Number && right is Number -> left.toDouble().compareTo(right.toDouble())
    left is String && right is String -> left.compareTo(right)
    else -> throw EvaluationError.BadType("two numbers or two strings", "${typeName(left)}, ${typeName(right)}")
}
