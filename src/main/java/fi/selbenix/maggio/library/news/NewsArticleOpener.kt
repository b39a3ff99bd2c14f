/*
 * Opens news articles either from locally known feed data or through an optional remote presenter,
 * and reports the outcome through an optional Boolean callback. openArticleId asks the push
 * article provider for a local article and its feed configuration, then hands the id to the remote
 * presenter, pushes a NewsArticleFragment, or reports failure. When the caller passes no group id,
 * one is looked up from the user profile's app config tab groups. openRemoteArticle shows a given
 * article, sending contentless ones to the presenter by publisherId.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {
    /**
     * Opens an article by its ID.
     * The Boolean in the completion block informs whether the open action was successful.
     */
    fun openArticleId(
        id: String,
        groupId: String?,
        navigationSource: NavigationSource,
        forceSingleArticle: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?
    ) {
        // The provider answers asynchronously, so every branch below must end by invoking
        // completion itself or by handing it on to the presenter.
        newsArticleProvider.findArticleForPublisherItemId(id) { article, newsFeedClientConfiguration ->
            // Try to fetch remote article.
            if (article == null && remoteArticlesPresenter != null) {
                // The remote presenter becomes responsible for invoking completion, and it
                // receives the same id that failed the local lookup.
                remoteArticlesPresenter.presentArticleWithId(
                    articleId = id,
                    activity = activity,
                    navigationSource = navigationSource,
                    updateFrontTab = updateFrontTab,
                    userProfile = userProfile,
                    completion = completion
                )
            } else if (article != null && newsFeedClientConfiguration != null) {
                // A caller-supplied group id always wins. For example, a null groupId with a feed
                // url matching a tab listed in a group named "news" resolves to "news".
                val resolvedGroupId: String? = groupId
                    ?: groupIdForFeedUrl(newsFeedClientConfiguration.url)
                RichieErrorReporting.addBreadcrumb(
                    "Opening article from id, origin is push notification, link or universal link"
                )
                // A missing group id is only reported as an error; the fragment is still pushed
                // below with a null groupId.
                if (resolvedGroupId == null) {
                    RichieErrorReporting.sendErrorReport(
                        "Article was found among our local articles but we don't have a group id for it.",
                        "Extra info",
                        mapOf(
                            "ARTICLE_UUID" to article.uuid(),
                            "PUBLISHER_UUID" to article.publisherId,
                            "SECTION_URL" to article.sourceFeedUrl,
                            "FEED_CONFIG_URL" to newsFeedClientConfiguration.url
                        )
                    )
                }
                // Only this entry point passes allowOverridingFrontTabArticle as true; the Boolean
                // it returns is forwarded unchanged to completion.
                val wasSuccessful = NewsArticleFragment.pushNewsArticleFragment(
                    activity = activity,
                    userProfile = userProfile,
                    articlesDisplayConfiguration = newsFeedClientConfiguration.articlesDisplayConfiguration,
                    adSlotIdentifier = newsFeedClientConfiguration.adSlotIdentifier,
                    navigationSource = navigationSource,
                    article = article,
                    groupId = resolvedGroupId,
                    forceSingleArticle = forceSingleArticle,
                    updateFrontTab = updateFrontTab,
                    allowOverridingFrontTabArticle = true
                )
                completion?.invoke(wasSuccessful)
            } else {
                // This covers a missing feed configuration, or no article with no remote
                // presenter; completion reports failure here.
                Log.warn("Did not get required information for showing article.")
                completion?.invoke(false)
            }
        }
    }

    fun openRemoteArticle(
        article: NewsArticle,
        navigationSource: NavigationSource,
        completion: (Boolean) -> Unit
    ) {
        // Try to fetch remote article.
        if (article.isContentless()) {
            // A contentless article is fetched by publisherId; with no presenter completion
            // reports failure.
            if (remoteArticlesPresenter == null) completion(false)
            remoteArticlesPresenter?.presentArticleWithId(
                articleId = article.publisherId,
                activity = activity,
                navigationSource = navigationSource,
                updateFrontTab = false,
                userProfile = userProfile,
                completion = completion
            )
        } else {
            // Articles that already carry content are pushed directly. The display configuration
            // is taken from the presenter's config, so it is null when no presenter was given.
            val wasSuccessful = NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                activity = activity,
                article = article,
                articlesDisplayConfiguration = remoteArticlesPresenter?.config?.articlesDisplayConfig,
                navigationSource = navigationSource,
                updateFrontTab = false,
                userProfile = userProfile
            )
            completion(wasSuccessful)
        }
    }

    // Name of the tab group containing the tab that shows the given feed.
    private fun groupIdForFeedUrl(url: String): String? {
        // Without an app config there is nothing to match the url against, so no group is
        // resolved.
        val appConfig = userProfile.appConfig ?: return null
        // When no tab groups are configured, every feed falls back to this fixed library group
        // name.
        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"
        // Takes the first tab whose news feed config url equals the given url; if no tab matches,
        // the result is null.
        val tabConfiguration = appConfig.tabConfigurations?.find { tabConfiguration ->
            tabConfiguration.newsFeedConfig?.url == url
        } ?: return null
        // Returns the name of the first group that contains that tab's identifier, or null when no
        // group lists it.
        return tabGroups.find { tabGroup ->
            tabGroup.hasTabId(tabConfiguration.identifier)
        }?.name
    }
}
