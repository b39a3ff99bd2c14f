/*
 * Bridges RxJava Singles and Kotlin coroutines. coroutineSingle runs a block as a Single and uses
 * the if-not-disposed emitter helpers, so a result or error arriving after disposal is dropped.
 * error, success and always each add their own subscription and return the receiver unchanged, so
 * a cold Single runs once per call.
 */
package fi.selbenix.common.rx

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable): Unit {
  if (!this.isDisposed) {
    this.onError(error)
  }
}

fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(value: T): Unit {
  if (!this.isDisposed) {
    this.onSuccess(value)
  }
}

val <T> SingleSubject<T>.isCompleted: Boolean get() {
  // True once the subject has ended, with either a value or an error.
  return hasValue() || hasThrowable()
}

@SuppressLint("CheckResult")
fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> {
  subscribe { t, err ->
    if (err != null) {
      body(err)
    }
  }
  return this;
}

@SuppressLint("CheckResult")
fun <T> Single<T>.success(body: (T) -> Unit): Single<T> {
  subscribe { t, err ->
    if (t != null) {
      body(t)
    }
  }
  return this;
}

@SuppressLint("CheckResult")
fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> {
  subscribe { t, err ->
    body(t, err)
  }
  return this;
}

// Runs the block in the given scope and emits its result; disposing the Single cancels the coroutine.
fun <T> coroutineSingle(
  scope: CoroutineScope,
  block: suspend CoroutineScope.() -> T
): Single<T> {
  // Defer gives each subscriber its own job variable, so disposing one subscription cancels only
  // that subscriber's coroutine.
  return Single.defer<T> {
  var job: Job? = null
  Single.create<T> { emitter ->
    job = scope.launch {
      try {
        emitter.onSuccessIfNotDisposed(block())
      } catch (e: Throwable) {
        emitter.onErrorIfNotDisposed(e)
      }
    }
  }
    .doOnDispose {
      job?.cancel()
    }
    .doFinally {
      job = null
    }
  }
}

suspend fun <T> Single<T>.valueOrThrow(): T {
  return suspendCancellableCoroutine { cont ->
    val disposable = subscribe({
      cont.resume(it)
    }, {
      cont.resumeWithException(it)
    })
    // Disposing on cancellation stops the upstream Single once the waiting coroutine is cancelled.
    cont.invokeOnCancellation {
      disposable.dispose()
    }
  }
}

suspend fun <T> Single<T>.valueResult(): Result<T> {
  return suspendCancellableCoroutine { cont ->
    val disposable = subscribe({
      cont.resume(Result.success(it))
    }, {
      // Errors resume normally as a failed Result instead of being thrown.
      cont.resume(Result.failure(it))
    })
    cont.invokeOnCancellation {
      disposable.dispose()
    }
  }
}
