/*
 * Subscribers get changes through valueObservable, which is a PublishSubject. A late subscriber
 * therefore sees only later changes and must read currentValue for the present one.
 */
package fi.selbenix.common.reducerstore

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Holds a value that changes only through actions: each action runs through the reducer, which
 * gives the next value and the effects to run. With a looper, actions are queued to its thread and
 * handled one at a time in order; without one, each is handled at once on the sending thread.
 */
class ReducerStore<Value, Action>(
    initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    looper: Looper?,
) {
    private val handler = looper?.let { Handler(it) }
    private val valueSubject = PublishSubject.create<StoreValueChange<Value>>()

    /** Every handled action's change, also when the value stayed the same. */
    val valueObservable: Observable<StoreValueChange<Value>> = valueSubject

    @Volatile
    var currentValue: Value = initialValue
        private set

    fun send(action: Action) {
        if (handler != null) {
            // The reducer runs later on the looper's thread, so currentValue may still hold the
            // old value when send returns.
            handler.post { handle(action) }
        } else {
            handle(action)
        }
    }

    private fun handle(action: Action) {
        val old = currentValue
        val (new, effects) = reducer.run.invoke(old, action)
        currentValue = new
        valueSubject.onNext(StoreValueChange(old, new))
        // Effects run after the change is published. A command an effect sends goes through send,
        // so with a looper it queues behind waiting actions; without one, it is handled inside
        // this call.
        effects.forEach { effect -> effect.run { command -> send(command) } }
    }
}
