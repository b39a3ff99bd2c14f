/*
 * A read-only Observable view over a BehaviorSubject. Subscribers get the subject's latest value
 * and all later ones, and callers can read the current value without subscribing or pushing new
 * values.
 */
package fi.selbenix.common.rx;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;

public final class CurrentValueObservable<T> extends Observable<T> {
    private final BehaviorSubject<T> behaviorSubject;

    public CurrentValueObservable(BehaviorSubject<T> behaviorSubject) {
        Intrinsics.checkNotNullParameter(behaviorSubject, "behaviorSubject");
        this.behaviorSubject = behaviorSubject;
    }

    public final boolean getHasValue() {
        return this.behaviorSubject.hasValue();
    }

    public final T getValue() {
        // Returns null while the subject holds no value, so check getHasValue first.
        return this.behaviorSubject.getValue();
    }

    @Override // io.reactivex.Observable
    public void subscribeActual(Observer<? super T> observer) {
        this.behaviorSubject.subscribe(observer);
    }
}
