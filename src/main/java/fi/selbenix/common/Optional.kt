/*
 * Wraps a nullable value; because it is a data class, two boxes are equal when their values are.
 */
package fi.selbenix.common

/**
 * A box for a value that may be null, so that it can travel through Rx streams, which do not
 * carry nulls.
 */
data class Optional<T>(val value: T?) {
    val hasValue: Boolean
        get() = value != null

    companion object {
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
