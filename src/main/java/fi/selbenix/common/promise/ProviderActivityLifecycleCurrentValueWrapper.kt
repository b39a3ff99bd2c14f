/*
 * Holds the latest value supplied with an activity and hides it while that activity is stopped.
 * update pushes the value into a BehaviorSubject and moves the one lifecycle observer to the new
 * activity. onStop and onStart toggle isActivityStopped, which makes value return null and single
 * fail. onDestroy completes the subject and swaps in an empty one.
 */
package fi.selbenix.common.promise

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class ProviderActivityLifecycleCurrentValueWrapper<T: Any>: CurrentValueWrapper<T> {

    private var isActivityStopped = false

    private var subject = BehaviorSubject.create<T>()

    /**
     * Built on each read, so readers after reset see the new subject, while older observables keep
     * the completed one.
     */
    override val observable: CurrentValueObservable<T>
        get() = CurrentValueObservable(subject)

    override val single: Single<T>
        get() = super.single.map {
            // Checked per emitted value, so the value replayed on subscribe while stopped fails
            // the Single.
            if (isActivityStopped) throw Exception("Activity is not available")

            it
        }

    override val value: T?
        get() = if (isActivityStopped) null else super.value

    private var lifecycleObserver: LifecycleObserver? = null

    private var observedLifecycle: Lifecycle? = null

    private fun observer(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)

                owner.lifecycle.removeObserver(this)

                reset()
            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)

                isActivityStopped = false
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)

                isActivityStopped = true
            }
        }
    }

    private fun reset() {
        subject.onComplete()
        subject = BehaviorSubject.create<T>()

        isActivityStopped = false
    }

    fun update(activity: ComponentActivity, value: T) {
        subject.onNext(value)

        // Dropping the previous observer first keeps an old activity's stop or destroy from
        // touching the new value.
        lifecycleObserver?.let {
            observedLifecycle?.removeObserver(it)
        }

        observer().also {
            activity.lifecycle.addObserver(it)

            lifecycleObserver = it
            observedLifecycle = activity.lifecycle
        }
    }
}
