package fi.selbenix.common.rx;

import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.rxjava.internal.disposables.DisposableContainer;

import kotlin.LazyKt__LazyKt;

public final class DisposeKt {
    /**
     * Adds the disposable to the container, so disposing the container disposes it too.
     */
    public static final void disposeIn(Disposable disposable, DisposableContainer cd) {
        LazyKt__LazyKt.checkNotNullParameter(disposable, "<this>");
        LazyKt__LazyKt.checkNotNullParameter(cd, "cd");
        cd.add(disposable);
    }

    /**
     * Does nothing beyond the null check, and the disposable stays untracked.
     */
    public static final void ignoreDisposable(Disposable disposable) {
        LazyKt__LazyKt.checkNotNullParameter(disposable, "<this>");
    }
}
