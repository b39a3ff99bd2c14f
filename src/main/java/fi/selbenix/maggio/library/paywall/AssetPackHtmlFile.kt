/*
 * Identifies HTML pages in an asset pack: fixed objects for the known pages, and File for any
 * other page by filename.
 */
package fi.selbenix.maggio.library.paywall

sealed class AssetPackHtmlFile {
    object PaywallOverlay : AssetPackHtmlFile()
    object PaywallScreen : AssetPackHtmlFile()
    object MeteredArticleOverlay : AssetPackHtmlFile()
    object SignInScreen : AssetPackHtmlFile()
    object Register : AssetPackHtmlFile()
    data class File(val filename: String) : AssetPackHtmlFile()
}
