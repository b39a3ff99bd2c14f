package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * This is a helper class which updates other feeds related to the "Saved" articles e.g. related tabs.
 */
class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    localNewsFeedAndSavedArticlesReader: Observable<Set<String>>,
) {

    private val disposeBag = CompositeDisposable()

    /**
     * The 500 ms debounce means a burst of saved-set changes triggers a single refresh, sent after
     * the changes stop.
     */
    init {
        // debounce so that a burst of changes enqueues only one update
        localNewsFeedAndSavedArticlesReader
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = {
                updateFeeds()
            }).disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // Only tabs whose identifier is in tabIds are refreshed. A null tab list, a tab without a
        // feed config, or no provider factory means nothing is updated.
        userProfile.tabConfigurationsFilteredWithTabGroups?.filter { tab ->
            tabIds.contains(tab.identifier)
        }.orEmpty().forEach { tab ->
            tab.newsFeedConfig?.let { feedConfig ->
                val provider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfig)
                provider?.update()
            }
        }
    }
}
