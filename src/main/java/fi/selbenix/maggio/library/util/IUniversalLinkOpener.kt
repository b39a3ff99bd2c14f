/*
 * Declares the contract for links the app opens itself: a check whether a URL is one of them, and
 * an attempt to open it that reports the action taken.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Opens links that the app config's universal-link parser recognises (articles, editions,
 * sections, sign-in, registration, purchase). LibraryActivity implements it while it is shown;
 * web pages, the settings page and the paywall reach it through Provider.universalLinkOpener.
 */
interface IUniversalLinkOpener {
    /**
     * Lets a caller decide whether to route the URL here before it tries to open it.
     */
    fun isUniversalLink(url: String): Boolean

    /** NOT_HANDLED when nothing was opened, so the caller can open the link itself. */
    fun tryToOpenUniversalLink(
        link: String,
        navigationSource: NavigationSource,
        newsArticleIdentification: NewsArticleIdentification?,
        universalLinkFallback: @JvmSuppressWildcards (Boolean) -> Unit,
    ): SelectionItemAction
}
