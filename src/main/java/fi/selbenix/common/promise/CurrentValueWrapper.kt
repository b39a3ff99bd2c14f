/*
 * Gives callback and coroutine access to the latest value of a CurrentValueObservable. When a
 * value is present it is used at once; otherwise callers wait for the first emission through
 * single.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface CurrentValueWrapper<T: Any> {
    val observable: CurrentValueObservable<T>

    /**
     * Suspends until last hands over a value.
     */
    suspend fun value(): T = suspendCoroutine { continuation ->
        last { value ->
            continuation.resume(value)
        }
    }

    fun last(block: (T) -> Unit) {
        value?.let { block(it) } ?: run {
            single.subscribeBy { block(it) }
        }
    }

    val single: Single<T>
        get() = observable.take(1).singleOrError()

    val value: T?
        get() = observable.value
}
