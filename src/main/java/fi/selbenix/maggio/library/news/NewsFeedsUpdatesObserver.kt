/*
 * Keeps a list of news feed providers for the user's filtered tab configurations plus locally
 * stored news feed ids, and republishes their loaded feeds as one list. Construction subscribes to
 * changes of the local id list and builds the provider list, and each rebuild detaches the shared
 * listener from the old providers before attaching it to the new ones. When any provider reports a
 * non-null feed, the current feed of every provider is gathered and emitted through the subject.
 * Calling stop ends the id subscription and detaches all providers.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences,
) {
    private val newsFeedProviders = ArrayList<NewsFeedProviderImpl>()
    /**
     * A PublishSubject does not replay, so a subscriber sees only lists emitted after it
     * subscribes.
     */
    private val feedsPublisher: PublishSubject<List<NewsFeed>> = PublishSubject.create()
    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)

    private val newsProviderListener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
            // An update without a feed triggers no emission.
            newsFeed?.let {
                onFeedsUpdated()
            }
        }
    }

    private val disposeBag = CompositeDisposable()

    init {
        localNewsFeedIdListManager.updatedIdsObservable
            .subscribeBy(onNext = {
                updateFeedsListener()
            }).disposeIn(disposeBag)

        // Builds the provider list once at construction, separately from any emission of the id
        // observable.
        updateFeedsListener()
    }

    private fun onFeedsUpdated() {
        // Providers whose feed is not loaded yet are skipped, so the list can be shorter than the
        // provider list, or empty.
        val feeds = ArrayList<NewsFeed>()
        newsFeedProviders.forEach { provider ->
            provider.feed?.let {
                feeds.add(it)
            }
        }

        feedsPublisher.onNext(feeds)
    }

    private fun updateFeedsListener() {
        // Detaching first stops replaced providers from calling back into this observer after the
        // rebuild.
        newsFeedProviders.forEach { it.removeListener(newsProviderListener) }
        newsFeedProviders.clear()

        // When this is null, the local tabs below are dropped too and no provider is registered.
        val allTabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups?.toMutableList()
        val localNewsFeedIds = localNewsFeedIdListManager.ids
        // Local ids are matched against the unfiltered tab configurations, and ids with no
        // matching tab are left out.
        val localNewsFeedsTabs = localNewsFeedIds.mapNotNull { identifier ->
            userProfile.tabConfigurations?.find { it.identifier == identifier }
        }

        allTabConfigurations?.addAll(localNewsFeedsTabs)

        allTabConfigurations.orEmpty().forEach { config ->
            config.newsFeedConfig?.let {
                // With no factory set in the holder, the tab gets no provider.
                NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it)?.let { provider ->
                    newsFeedProviders.add(provider)
                }
            }
        }

        newsFeedProviders.forEach { provider -> provider.addListener(newsProviderListener) }
    }

    fun stop() {
        // After disposal, changes to the local id list no longer rebuild the provider list.
        disposeBag.dispose()
        newsFeedProviders.forEach { it.removeListener(newsProviderListener) }
        newsFeedProviders.clear()
    }

    fun getFeedsObservable(): Observable<List<NewsFeed>> = feedsPublisher
}
