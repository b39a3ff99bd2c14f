/*
 * Adapts Kotlin lambdas to the RxJava subscribe overloads of Observable, Flowable, Single, Maybe
 * and Completable, each returning the Disposable that ends the subscription. Each handler defaults
 * to a shared stub lambda, and the private converters compare the given lambda by identity with
 * its stub. A match becomes the library's empty consumer or action, or for errors the logging
 * consumer, while any other lambda is wrapped as it is, so callers pass only the handlers they
 * need.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.annotations.BackpressureKind
import io.reactivex.annotations.BackpressureSupport
import io.reactivex.annotations.CheckReturnValue
import io.reactivex.annotations.SchedulerSupport
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions

/**
 * The stubs serve only as identity markers for omitted arguments; onNextStub takes Any so it can
 * be the default for any (T) -> Unit.
 */
private val onNextStub: (Any) -> Unit = {}
private val onErrorStub: (Throwable) -> Unit = {}
private val onCompleteStub: () -> Unit = {}

// Used when no error handler is given, so errors are logged instead of crashing
private val loggingErrorConsumer = Consumer<Throwable> { Log.warn(it) }

/**
 * Identity comparison means an empty lambda written by the caller is still wrapped rather than
 * replaced.
 */
private fun <T : Any> ((T) -> Unit).asConsumer(): Consumer<T> =
    if (this === onNextStub) Functions.emptyConsumer() else Consumer(this)

private fun (() -> Unit).asOnCompleteAction(): Action =
    if (this === onCompleteStub) Functions.EMPTY_ACTION else Action(this)

private fun ((Throwable) -> Unit).asOnErrorConsumer(): Consumer<Throwable> =
    if (this === onErrorStub) loggingErrorConsumer else Consumer(this)

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeBy(
    onError: ((Throwable) -> Unit) = onErrorStub,
    onComplete: (() -> Unit) = onCompleteStub,
    onNext: ((T) -> Unit) = onNextStub,
): Disposable = subscribe(onNext.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeNext(
    onNext: ((T) -> Unit),
): Disposable = subscribe(onNext.asConsumer(), onErrorStub.asOnErrorConsumer(), onCompleteStub.asOnCompleteAction())

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeSuccess(
    onSuccess: ((T) -> Unit),
): Disposable = subscribe(onSuccess.asConsumer(), onErrorStub.asOnErrorConsumer())

@BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Flowable<T>.subscribeBy(
    onError: ((Throwable) -> Unit) = onErrorStub,
    onComplete: (() -> Unit) = onCompleteStub,
    onNext: ((T) -> Unit) = onNextStub,
): Disposable = subscribe(onNext.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())

@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeBy(
    onError: ((Throwable) -> Unit) = onErrorStub,
    onSuccess: ((T) -> Unit) = onNextStub,
): Disposable = subscribe(onSuccess.asConsumer(), onError.asOnErrorConsumer())

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Maybe<T>.subscribeBy(
    onError: ((Throwable) -> Unit) = onErrorStub,
    onComplete: (() -> Unit) = onCompleteStub,
    onSuccess: ((T) -> Unit) = onNextStub,
): Disposable = subscribe(onSuccess.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun Completable.subscribeBy(
    onError: ((Throwable) -> Unit) = onErrorStub,
    onComplete: (() -> Unit) = onCompleteStub,
): Disposable =
    when {
        // With neither handler given, the no-argument subscribe is used; with only onComplete, the
        // single-Action overload; otherwise both are passed, the onComplete stub becoming the
        // empty action.
        onError === onErrorStub && onComplete === onCompleteStub -> subscribe()
        onError === onErrorStub -> subscribe(Action(onComplete))
        else -> subscribe(onComplete.asOnCompleteAction(), Consumer(onError))
    }
