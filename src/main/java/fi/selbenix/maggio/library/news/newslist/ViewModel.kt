/*
 * Models the four states of a news list display as immutable snapshots of view visibility, refresh
 * status and the feed to show. The private constructor means instances come only from the
 * companion factories, each of which sets every flag together.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?,
) {
    companion object {
        /**
         * Keeps the grid and the given feed visible while the refresh indicator runs.
         */
        fun newRefreshingViewModel(newsFeed: NewsFeed): ViewModel =
            ViewModel(
                isProgressBarVisible = false,
                isLoadingFailedViewVisible = false,
                isGridViewVisible = true,
                isRefreshing = true,
                newsFeed = newsFeed,
            )

        /**
         * The progress bar is hidden if the shared coordinator's isUpdating() is true at creation;
         * later changes are not tracked.
         */
        fun newLoadingViewModel(): ViewModel =
            ViewModel(
                isProgressBarVisible = !RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.isUpdating(),
                isLoadingFailedViewVisible = false,
                isGridViewVisible = false,
                isRefreshing = false,
                newsFeed = null,
            )

        /**
         * The feed may be null here, giving a visible grid with no feed.
         */
        fun newLoadedViewModel(newsFeed: NewsFeed?): ViewModel =
            ViewModel(
                isProgressBarVisible = false,
                isLoadingFailedViewVisible = false,
                isGridViewVisible = true,
                isRefreshing = false,
                newsFeed = newsFeed,
            )

        /**
         * This is the only state that shows the failure view, with the grid hidden and no feed.
         */
        fun newLoadingFailedViewModel(): ViewModel =
            ViewModel(
                isProgressBarVisible = false,
                isLoadingFailedViewVisible = true,
                isGridViewVisible = false,
                isRefreshing = false,
                newsFeed = null,
            )
    }
}
