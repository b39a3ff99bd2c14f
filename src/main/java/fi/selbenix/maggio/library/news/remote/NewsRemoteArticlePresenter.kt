/*
 * Presents one article fetched on demand. It waits for the shared news networking object, asks it
 * for the article by id, turns the response into an article and pushes an article fragment for it
 * with the configured display settings. completion is optional. On a fetch error only a warning is
 * logged besides it.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Shows an article that no local feed holds: it is fetched by its id from the articles server
 * (news config "articles_base_url", through NewsNetworking) and opened on its own.
 */
class NewsRemoteArticlePresenter(val config: RemoteArticlesConfig) {
    /** completion gets false when the article can't be fetched or shown. */
    fun presentArticleWithId(
        articleId: String,
        activity: Activity,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
        completion: ((Boolean) -> Unit)?,
    ) {
        // completion gets false on a fetch error and otherwise the result of the fragment push, so
        // a fetched article that cannot be shown also reports false.
        Provider.newsNetworking.last { networking ->
            networking.articleFeedArticle(articleId, null)
                .subscribeBy(
                    onError = { error ->
                        Log.warn("Failed to fetch remote article $articleId: $error")
                        completion?.invoke(false)
                    },
                    onSuccess = { data ->
                        val shown = NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                            activity = activity,
                            article = data.article.makeArticle(),
                            articlesDisplayConfiguration = config.articlesDisplayConfig,
                            navigationSource = navigationSource,
                            updateFrontTab = updateFrontTab,
                            userProfile = userProfile,
                        )
                        completion?.invoke(shown)
                    }
                )
        }
    }
}
