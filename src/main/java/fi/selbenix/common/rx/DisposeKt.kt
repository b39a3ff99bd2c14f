/*
 * Ends a subscribe call chain. disposeIn hands the subscription to a container such as a
 * CompositeDisposable, and ignoreDisposable drops it.
 */
@file:JvmName("DisposeKt")

package fi.selbenix.common.rx

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

/**
 * Adds the disposable to the container, so disposing the container disposes it too.
 */
fun Disposable.disposeIn(cd: DisposableContainer) {
    cd.add(this)
}

/**
 * Does nothing beyond the null check, and the disposable stays untracked.
 */
fun Disposable.ignoreDisposable() {
}
