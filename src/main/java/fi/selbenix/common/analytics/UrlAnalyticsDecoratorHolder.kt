/*
 * Keeps one process-wide decorator, built by configureUrlAnalyticsDecorator from an analytics
 * context provider; decorator() returns null until then.
 */
package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import java.net.URLEncoder

/**
 * Holds the decorator that the app applies to each URL it opens in a browser. A URL names the
 * analytics values it wants as placeholders: "https://example.com/?sid={SessionId}" gets the
 * current context's SessionId, URL-encoded. Placeholders without a value, and URLs without
 * placeholders, stay as they are.
 */
object UrlAnalyticsDecoratorHolder {
    /**
     * A name is letters, digits, '_', '.' or '-' between braces, so "{a b}" and "{}" are not
     * placeholders.
     */
    private val placeholder = Regex("\\{([A-Za-z0-9_.-]+)\\}")

    @Volatile
    private var decorator: UrlAnalyticsDecorator? = null

    fun decorator(): UrlAnalyticsDecorator? = decorator

    @JvmStatic
    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator { url ->
            if (!placeholder.containsMatchIn(url)) {
                null
            } else {
                // The context is fetched for each URL, so values set after configuration, such as
                // a new SessionId, still apply; a null context leaves every placeholder as
                // written.
                val context = analyticsContextProvider.analyticsContext().orEmpty()
                placeholder.replace(url) { match ->
                    val value = context[match.groupValues[1]]
                    // URLEncoder uses form encoding, so a value "a b" is inserted as "a+b".
                    if (value == null) match.value else URLEncoder.encode(value.toString(), "UTF-8")
                }
            }
        }
    }
}
