/*
 * Routes an incoming URL to the matching in-app action and returns which action was taken as a
 * UniversalLinkAction. tryToOpenUniversalLink first lets PurchaseFlowWebViewCallbacks claim
 * sign-in, subscribe and register callbacks. Any other URL goes to a UniversalLinkParser built
 * from the supplied script, and its result is dispatched: articles go through a freshly built
 * NewsArticleOpener, section fronts go to the constructor lambdas, and editions go to an issue
 * bookmark opener chosen once from AppConfig. invalidate only forwards to the parser.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.notifications.IIssueBookmarkOpener
import fi.selbenix.maggio.library.notifications.IssueBookmarkOpener
import fi.selbenix.maggio.library.ui.NavigationSource

class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val appConfig: AppConfig?,
    private val openIssue: (issue: CatalogEntry, page: Int) -> Unit,
    private val displayIssue: (issue: CatalogEntry) -> Unit,
    private val sectionIdFound: (id: String) -> Unit,
    private val sectionUrlFound: (result: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val signIn: (params: Map<String, String>) -> Unit,
    private val registerNewUser: (params: Map<String, String>) -> Unit,
    private val purchaseFlow: (params: Map<String, String>) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)
    /**
     * Maggio takes precedence, so when both flags are true the IssueBookmarkOpener is used. A null
     * appConfig, or both flags false, leaves this null, and edition links then return NOT_HANDLED.
     */
    private val issueBookmarkOpener: IIssueBookmarkOpener? = when {
        appConfig?.isMaggioEnabled == true -> IssueBookmarkOpener(activity, openIssue, displayIssue)
        appConfig?.isEditionsSdkEnabled == true -> EditionBookmarkOpener()
        else -> null
    }

    fun invalidate() {
        universalLinkParser.invalidate()
    }

    /**
     * The completion receives true in every branch that calls it directly, NOT_HANDLED ones
     * included, so only the returned action tells the outcomes apart. For articles it is called
     * only when the opener invokes its own completion, and the timing of that depends on
     * NewsArticleOpener.
     */
    fun tryToOpenUniversalLink(
        url: String,
        navigationSource: NavigationSource,
        completion: (isUniversalLink: Boolean) -> Unit,
    ): UniversalLinkAction {
        // Purchase-flow callbacks are checked before parsing, so a URL they recognise never
        // reaches the parser; anything else falls through to the second when.
        when (val result = PurchaseFlowWebViewCallbacks.onCallback(url)) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                signIn(result.params)
                completion(true)
                return UniversalLinkAction.SIGN_IN
            }

            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                purchaseFlow(result.params)
                completion(true)
                return UniversalLinkAction.PURCHASE_FLOW
            }

            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                registerNewUser(result.params)
                completion(true)
                return UniversalLinkAction.REGISTER_USER
            }

            else -> Unit
        }

        when (val result = universalLinkParser.parse(url)) {
            is UniversalLinkParserResult.Article ->
                if (newsArticleProvider != null) {
                    // A new opener is built for each article link from the current provider,
                    // profile and presenter, so nothing is kept between calls.
                    NewsArticleOpener(
                        newsArticleProvider = newsArticleProvider,
                        userProfile = userProfile,
                        activity = activity,
                        remoteArticlesPresenter = remoteArticlesPresenter,
                    ).openArticleId(
                        id = result.id,
                        groupId = null,
                        navigationSource = navigationSource,
                        forceSingleArticle = false,
                        updateFrontTab = true,
                        completion = { completion(true) },
                    )
                    return UniversalLinkAction.ARTICLE_PRESENTED
                } else {
                    // Without a news provider the article cannot be opened, but completion still
                    // gets true.
                    completion(true)
                    return UniversalLinkAction.NOT_HANDLED
                }

            is UniversalLinkParserResult.SectionFront -> {
                sectionIdFound(result.tabId)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }

            is UniversalLinkParserResult.SectionFrontUrl -> {
                sectionUrlFound(result)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }

            is UniversalLinkParserResult.Edition -> {
                // Uses the opener chosen at construction and passes result.page through unchanged.
                if (issueBookmarkOpener != null) {
                    issueBookmarkOpener.openIssue(result.id, result.page)
                    completion(true)
                    return UniversalLinkAction.EDITION_PRESENTED
                } else {
                    completion(true)
                    return UniversalLinkAction.NOT_HANDLED
                }
            }

            is UniversalLinkParserResult.None -> {
                completion(true)
                return UniversalLinkAction.NOT_HANDLED
            }
        }
    }
}
