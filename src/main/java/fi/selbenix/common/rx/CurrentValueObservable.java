package fi.selbenix.common.rx;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.Observer;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import kotlin.LazyKt__LazyKt;

/**
 * Observable over a BehaviorSubject that also exposes the latest value synchronously. Each new
 * subscriber first receives that value.
 */
public final class CurrentValueObservable<T> extends Observable<T> {
    private final BehaviorSubject<T> behaviorSubject;

    public CurrentValueObservable(BehaviorSubject<T> behaviorSubject) {
        LazyKt__LazyKt.checkNotNullParameter(behaviorSubject, "behaviorSubject");
        this.behaviorSubject = behaviorSubject;
    }

    public final boolean getHasValue() {
        return this.behaviorSubject.hasValue();
    }

    /**
     * Null until the subject has a value, so check getHasValue first.
     */
    public final T getValue() {
        return this.behaviorSubject.getValue();
    }

    @Override // fi.selbenix.rxjava.Observable
    public void subscribeActual(Observer<? super T> observer) {
        this.behaviorSubject.subscribe(observer);
    }
}
