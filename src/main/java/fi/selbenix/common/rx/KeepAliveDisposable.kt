/*
 * keepAlive is held in a field, so the downstream keeps it reachable for as long as it keeps the
 * Disposable. dispose and isDisposed go straight to the wrapped subscription.
 */
package fi.selbenix.common.rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * A subscription that also holds on to an object (usually the observable itself), so that the
 * object lives as long as someone is subscribed.
 */
class KeepAliveDisposable(private val disposable: Disposable, private val keepAlive: Any) : Disposable {
    override fun dispose() = disposable.dispose()

    override fun isDisposed(): Boolean = disposable.isDisposed

    /** Passes everything on to downstream and hands it subscriptions that keep keepAlive alive. */
    class WrappingObserver<T>(private val downstream: Observer<in T>, private val keepAlive: Any) : Observer<T> {
        /**
         * Only onSubscribe wraps; the other signals pass through unchanged.
         */
        override fun onSubscribe(d: Disposable) = downstream.onSubscribe(KeepAliveDisposable(d, keepAlive))

        override fun onNext(t: T) = downstream.onNext(t)

        override fun onError(e: Throwable) = downstream.onError(e)

        override fun onComplete() = downstream.onComplete()
    }
}
