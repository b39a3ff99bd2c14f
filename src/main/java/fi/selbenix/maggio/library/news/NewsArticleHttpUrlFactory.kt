package fi.selbenix.maggio.library.news

import java.net.URI

/**
 * Addresses on NewsArticleHttpServer, in the forms its handleRequest reads:
 * /<publisherId>/[injectionContext-<uuid>/]<contentHash or _>/ for an article (its HTML, and its
 * files below it), /global/[injectionContext-<uuid>/] for pages of no article, and
 * /app-assets/<path> for the asset pack's files.
 */
object NewsArticleHttpUrlFactory {
    /**
     * Every URL targets localhost on the given port, which is what keeps ArticleWebViewClient from
     * opening these pages in the external browser.
     */
    private fun base(httpServerPort: Int) = "http://localhost:$httpServerPort/"

    /** The article's page; relative paths below it reach the article's files and app-assets/. */
    fun articleAssets(
        httpServerPort: Int,
        publisherId: String,
        contentHash: String?,
        injectionContextPath: String = "",
    ): String = base(httpServerPort) + NewsArticleHttpServer.encode(publisherId) + "/" +
        injectionContextPath + (contentHash?.let { NewsArticleHttpServer.encode(it) } ?: "_") + "/"

    /** A base for pages of no article; app-assets/mraid.js below it carries the injection context. */
    fun appAssets(httpServerPort: Int, injectionContextPath: String = ""): String =
        base(httpServerPort) + "global/" + injectionContextPath

    /** A file of the asset pack, by its path in the pack. */
    fun appAsset(httpServerPort: Int, path: String): String =
        base(httpServerPort) + "app-assets/" + path.removePrefix("/")

    /** A file or folder of the asset pack, by its URI relative to the pack's folder. */
    fun appAsset(httpServerPort: Int, path: URI): String = appAsset(httpServerPort, path.toString())
}
