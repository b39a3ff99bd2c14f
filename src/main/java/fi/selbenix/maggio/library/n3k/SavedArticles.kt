/*
 * Wraps an observable set of saved ids with a service that starts lazily and a toggle callback.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

/**
 * The saved-article ids that layouts show, and the toggle that a tap on a save button sends.
 * startService runs once, when a layout first asks for the saved state. Without a service the set
 * stays empty and toggling does nothing.
 */
class SavedArticles(
    currentObservable: CurrentValueObservable<Set<String>>,
    private val startService: () -> Unit,
    private val toggleArticle: (String) -> Unit = {},
) {
    constructor() : this(CurrentValueObservable(BehaviorSubject.createDefault(emptySet())), {})

    /** A tap target that saves the article, or forgets it when it is saved. */
    data class Toggle(val publisherId: String)

    val currentArticles: CurrentValueObservable<Set<String>> = currentObservable

    private var started = false

    /** The saved ids now, starting the service on the first call. */
    fun savedIds(): Set<String> {
        // The flag is checked and set under the lock, so concurrent first calls start the service
        // only once; the value is read after the lock is released.
        synchronized(this) {
            if (!started) {
                started = true
                startService()
            }
        }
        // Falls back to an empty set when the observable holds no value.
        return currentArticles.value ?: emptySet()
    }

    fun toggleSaved(toggle: Toggle) {
        toggleArticle(toggle.publisherId)
    }
}
