package fi.selbenix.common.rx;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableContainer;

import kotlin.jvm.internal.Intrinsics;

public final class DisposeKt {
    /**
     * Adds the disposable to the container, so disposing the container disposes it too.
     */
    public static final void disposeIn(Disposable disposable, DisposableContainer cd) {
        Intrinsics.checkNotNullParameter(disposable, "<this>");
        Intrinsics.checkNotNullParameter(cd, "cd");
        cd.add(disposable);
    }

    /**
     * Does nothing beyond the null check, and the disposable stays untracked.
     */
    public static final void ignoreDisposable(Disposable disposable) {
        Intrinsics.checkNotNullParameter(disposable, "<this>");
    }
}
