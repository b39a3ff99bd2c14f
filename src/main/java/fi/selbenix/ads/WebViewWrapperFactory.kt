/*
 * Gives Java callers a static call that builds a WebViewWrapper, passing the context, the base
 * path (which may be null) and the nesting choice unchanged.
 */
package fi.selbenix.ads

import android.content.Context

object WebViewWrapperFactory {
    /**
     * A JavaScript-enabled WebView host; useNestedWebView makes its WebView take part in nested
     * scrolling.
     */
    @JvmStatic
    fun webViewWrapper(context: Context, basePath: String?, useNestedWebView: Boolean): WebViewWrapper =
        WebViewWrapper(context, basePath, useNestedWebView)
}
