/*
 * Keeps the set of saved article ids in step with a list API service and forwards save, remove and
 * refresh requests to it. Every state event replaces the whole set in a replaying subject, which
 * is exposed as a current-value stream. An authentication failure is sent on a separate login
 * stream. Other failures become a long localized toast. Toggling chooses add or delete from the
 * last set received, so before the first state update every toggle saves.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class SavedArticlesService constructor(
    private val listService: ListAPIService,
) {
    private val disposeBag = CompositeDisposable()

    /**
     * Holds the latest id set and replays it to new subscribers; it has no value until the first
     * state update arrives.
     */
    private val statePublisher = BehaviorSubject.create<Set<String>>()
    /**
     * Does not replay, so only subscribers present when an authentication failure occurs are told
     * that login is required.
     */
    private val loginRequiredPublisher = PublishSubject.create<Unit>()

    val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(statePublisher)
    val loginRequired: Observable<Unit> get() = loginRequiredPublisher

    init {
        listService.events.subscribeBy(onNext = { event ->
            when (event) {
                is Event.StateUpdate -> {
                    // Replaces the whole set with the ids of the computed items, and duplicates
                    // collapse; items a, b, a give {a, b}.
                    val articles = event.new.computedItems.map { it.id }.toSet()
                    statePublisher.onNext(articles)
                }
                is Event.ServiceFailure -> when (event.error) {
                    is Failure.AuthenticationRequired -> {
                        loginRequiredPublisher.onNext(Unit)
                    }
                    else -> {
                        // Gets null for a get-all network error, so that failure is dropped
                        // without a toast.
                        toastTextFromFailure(event.error)?.let {
                            // No toast is posted when no toast poster is available.
                            Provider.toastPoster.get()?.post(it, Toast.LENGTH_LONG)
                        }
                    }
                }
            }
        }, onError = { error ->
            Log.error("List api service error", error)
        }).disposeIn(disposeBag)
    }

    fun forgetArticle(publisherId: String) {
        // A blank id, empty or whitespace only, is ignored and never sent to the service.
        if (publisherId.isBlank()) return
        listService.delete(publisherId)
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) return
        // Reads the cached set, not the server; while it is still null the article is saved.
        val articles = articles.value
        if (articles != null && articles.contains(publisherId)) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    fun update() {
        listService.update()
    }

    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) return
        listService.add(publisherId)
    }

    /**
     * Builds "<operation message> <reason>" from localized strings; a TooManyOperations failure on
     * Add gives the save-failed text followed by the busy reason.
     */
    private fun toastTextFromFailure(failure: Failure): String? {
        val context = LocaleContextHolder.getLocaleContext()
        val baseMessage = when (failure.operation) {
            Operation.GetAll -> when (failure) {
                is Failure.NetworkError -> {
                    // Don't toast 'get all' network errors.
                    return null
                }
                else -> context.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
            is Operation.Add -> context.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> context.getString(R.string.ui_news_saved_articles_removal_failed)
        }

        // The reason depends only on the failure kind, whatever the operation.
        val reason = when (failure) {
            is Failure.NetworkError -> context.getString(
                R.string.ui_news_saved_articles_reason_network_error
            )
            is Failure.TooManyOperations -> context.getString(
                R.string.ui_news_saved_articles_reason_busy
            )
            else -> context.getString(
                R.string.ui_news_saved_articles_reason_internal_error
            )
        }
        return "$baseMessage $reason"
    }
}
