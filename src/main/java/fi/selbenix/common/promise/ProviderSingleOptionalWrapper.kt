/*
 * Wraps a SingleSubject that is set once with a possibly null value. The value is wrapped in
 * Optional, so null can still complete the subject. get() returns null when unset.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T: Any> {
    private var singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()
    val single: Single<Optional<T>> = singleSubject

    fun get(block: (Optional<T>) -> Unit) {
        singleSubject.subscribe { block(it) }.ignoreDisposable()
    }

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T?) {
        // Later calls have no effect, since SingleSubject keeps its first value.
        singleSubject.onSuccess(Optional(value))
    }

    fun get(): T? {
        return if (singleSubject.hasValue()) singleSubject.blockingGet()?.value else null
    }
}
