/*
 * Holds a current non-null value in an RxJava BehaviorSubject. It exposes the value as a direct
 * read, as an observable that replays the latest value to new subscribers, and through the
 * interface's default implementations for suspend, callback and Single access. Because the
 * constructor pushes the initial value, the subject holds a value from construction on. Each
 * update replaces that value and notifies subscribers.
 */
package fi.selbenix.common.promise;

import fi.selbenix.common.rx.CurrentValueObservable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class ProviderCurrentNotNullValueWrapper<T> implements CurrentValueWrapper<T> {
    private final BehaviorSubject<T> subject;

    public ProviderCurrentNotNullValueWrapper(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.subject = BehaviorSubject.create();
        // Seeding the subject here is what lets getValue read it directly with no missing-value
        // case.
        update(value);
    }

    public final void update(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.subject.onNext(value);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public Object value(Continuation<? super T> continuation) {
        return CurrentValueWrapper.DefaultImpls.value(this, continuation);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public CurrentValueObservable<T> getObservable() {
        // Each call makes a new wrapper over the same subject, so every returned observable sees
        // the same updates.
        BehaviorSubject<T> subject = this.subject;
        Intrinsics.checkNotNullExpressionValue(subject, "subject");
        return new CurrentValueObservable<>(subject);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public void last(Function1<? super T, Unit> callback) {
        CurrentValueWrapper.DefaultImpls.last(this, callback);
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public T getValue() {
        T value = this.subject.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return value;
    }

    @Override // fi.selbenix.common.promise.CurrentValueWrapper
    public Single<T> getSingle() {
        return CurrentValueWrapper.DefaultImpls.getSingle(this);
    }
}
