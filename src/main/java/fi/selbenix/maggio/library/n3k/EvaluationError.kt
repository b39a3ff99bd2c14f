/*
 * Exceptions for evaluating expressions: an empty reference path, a value of the wrong type named
 * by both types, and a failed name lookup that keeps its cause.
 */
package fi.selbenix.maggio.library.n3k

/** Failures of expression evaluation. */
sealed class EvaluationError(message: String) : Exception(message) {
    object EmptyName : EvaluationError("A reference needs at least one name")

    class BadType(val expected: String, val actual: String) : EvaluationError("Expected $expected, got $actual")
}

class NameLookupInContextFailed(val name: String, cause: Exception?) : Exception("Looking up '$name' failed", cause)
