/*
 * Connects subscribers to whichever selector was injected last: switchMap drops the previous
 * selector's stream on each inject, and subscribers that arrive before the first inject get
 * nothing until then.
 */
package fi.selbenix.maggio.library.n3k

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The application's ConfigSelector; its selections reach every subscriber, whenever it is injected. */
object ConfigSelectorHolder {
    private val selectors = BehaviorSubject.create<ConfigSelector>()

    val specObservable: Observable<ConfigSelector.Selection> = selectors.switchMap { it.selectionObservable }

    fun inject(configSelector: ConfigSelector) {
        selectors.onNext(configSelector)
    }
}
