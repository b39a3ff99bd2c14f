/*
 * Combines RxJava Single sources. One helper runs a callback once a whole list of sources
 * succeeds, one adapts a two-callback closure into a Single, and the zipToTuple overloads join two
 * to seven Singles into one typed tuple. The cache on fromClosure means its closure runs only at
 * the first subscription, and later subscribers replay that result. Nothing starts until something
 * subscribes, except in all, which subscribes itself. A failure in any zipped source fails the
 * combined Single.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleSource

object Singles {
    /**
     * Subscribes to all [singles] and hands their results to [block] once every one has succeeded.
     */
    fun all(singles: List<SingleSource<*>>, block: (results: Array<Any?>) -> Unit) {
        // block gets the results in list order and runs only if every source succeeds. With an
        // empty list, zip emits an error instead, so block is not called.
        Single.zip(singles) { results -> block(results) }.subscribe()
    }

    /**
     * Wraps a callback-style [closure] into a cached [Single]; the closure gets a success and an error callback.
     */
    fun <T> fromClosure(closure: ((T) -> Unit, (Throwable) -> Unit) -> Unit): Single<T> =
            Single.create<T> { emitter: SingleEmitter<T> ->
                closure({ value -> emitter.onSuccess(value) }, { error -> emitter.onError(error) })
            }.cache()

    /**
     * Each overload subscribes to its sources in argument order and emits once the last one
     * succeeds; for example, s1 yielding 1 and s2 yielding "a" gives Pair(1, "a").
     */
    fun <T1, T2> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
    ): Single<Pair<T1, T2>> = Single.zip(s1, s2) { t1, t2 -> Pair(t1, t2) }

    fun <T1, T2, T3> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
    ): Single<Triple<T1, T2, T3>> = Single.zip(s1, s2, s3) { t1, t2, t3 -> Triple(t1, t2, t3) }

    fun <T1, T2, T3, T4> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
    ): Single<Tuple4<T1, T2, T3, T4>> = Single.zip(s1, s2, s3, s4) { t1, t2, t3, t4 -> Tuple4(t1, t2, t3, t4) }

    fun <T1, T2, T3, T4, T5> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
    ): Single<Tuple5<T1, T2, T3, T4, T5>> = Single.zip(s1, s2, s3, s4, s5) { t1, t2, t3, t4, t5 -> Tuple5(t1, t2, t3, t4, t5) }

    fun <T1, T2, T3, T4, T5, T6> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
        s6: Single<T6>,
    ): Single<Tuple6<T1, T2, T3, T4, T5, T6>> =
            Single.zip(s1, s2, s3, s4, s5, s6) { t1, t2, t3, t4, t5, t6 -> Tuple6(t1, t2, t3, t4, t5, t6) }

    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
        s6: Single<T6>,
        s7: Single<T7>,
    ): Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> =
        Single.zip(s1, s2, s3, s4, s5, s6, s7) { t1, t2, t3, t4, t5, t6, t7 ->
            Tuple7(
                t1,
                t2,
                t3,
                t4,
                t5,
                t6,
                t7,
            )
        }
}
