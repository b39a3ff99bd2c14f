/*
 * Declared as a fun interface so that a Kotlin lambda can implement it.
 */
package fi.selbenix.common.analytics

/** Adds analytics values to a URL that the app opens; null leaves the URL as it is. */
fun interface UrlAnalyticsDecorator {
    fun decorateUrl(url: String): String?
}
