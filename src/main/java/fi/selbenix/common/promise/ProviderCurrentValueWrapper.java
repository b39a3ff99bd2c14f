/*
 * Has the same shape as the non-null wrapper, but the BehaviorSubject starts empty, so there is no
 * current value until the first update call. Reads that need a value, getValue included, go
 * through the interface's default implementations rather than the subject.
 */
package fi.selbenix.common.promise;

import fi.selbenix.common.rx.CurrentValueObservable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class ProviderCurrentValueWrapper<T> implements CurrentValueWrapper<T> {
    /**
     * The subject is created without a seed value, so hasValue on the observable stays false until
     * update is called.
     */
    private final BehaviorSubject<T> subject = BehaviorSubject.create();

    public final void update(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Each update replaces the held value and is delivered to every current subscriber of the
        // observables from getObservable.
        this.subject.onNext(value);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public Object value(Continuation<? super T> continuation) {
        return CurrentValueWrapper.DefaultImpls.value(this, continuation);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public CurrentValueObservable<T> getObservable() {
        BehaviorSubject<T> subject = this.subject;
        Intrinsics.checkNotNullExpressionValue(subject, "subject");
        return new CurrentValueObservable<>(subject);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public void last(Function1<? super T, Unit> callback) {
        CurrentValueWrapper.DefaultImpls.last(this, callback);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public Single<T> getSingle() {
        return CurrentValueWrapper.DefaultImpls.getSingle(this);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public T getValue() {
        return CurrentValueWrapper.DefaultImpls.getValue(this);
    }
}
