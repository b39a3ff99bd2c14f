/*
 * Holds a value set once in a SingleSubject. get(block) waits for it, while get() and getOrSet
 * read it without waiting and see null when unset.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleWrapper<T: Any> {
    private val singleSubject: SingleSubject<T> = SingleSubject.create()
    val single: Single<T> = singleSubject

    fun get(block: (T) -> Unit) {
        singleSubject.subscribe { block(it) }.ignoreDisposable()
    }

    /**
     * setterBlock runs only when nothing is stored yet; its result is stored and returned.
     */
    fun getOrSet(setterBlock: () -> T): T {
        return get() ?:
            setterBlock().also { value ->
                set(value)
            }
    }

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    fun get(): T? {
        // blockingGet returns at once here because hasValue is true.
        return if (singleSubject.hasValue()) singleSubject.blockingGet() else null
    }
}
