/*
 * A one-way cancelled flag with one optional callback, which only the first cancel() invokes.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

class CancelToken(private val randomValue: Int = Random.nextInt()) {
    private var whenCancelled: (() -> Unit)? = null
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        if (!isCancelled) {
            isCancelled = true
            whenCancelled?.invoke()
            whenCancelled = null
        }
    }

    /**
     * Equality and hash use only randomValue, so tokens built with the same value are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as CancelToken
        return randomValue == other.randomValue
    }

    override fun hashCode(): Int {
        return randomValue
    }

    /**
     * Replaces any earlier callback; one set after cancel() never runs.
     */
    fun whenCancelled(completion: () -> Unit) {
        whenCancelled = completion
    }
}
