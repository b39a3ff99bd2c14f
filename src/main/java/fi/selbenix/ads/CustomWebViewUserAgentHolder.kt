/*
 * Builds the agent string once through configureCustomWebViewUserAgent; apply sets it on each web
 * view passed in.
 */
package fi.selbenix.ads

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import fi.selbenix.common.Log

/**
 * The user agent that the app's own web views send: the system WebView's agent followed by the
 * app's name and version and the SDK version.
 */
object CustomWebViewUserAgentHolder {
    /**
     * Volatile, so a web view set up on another thread sees the configured value.
     */
    @Volatile
    var customWebViewUserAgent: String? = null
        private set

    @JvmStatic
    fun configureCustomWebViewUserAgent(context: Context, sdkVersion: String, appName: String, appVersion: String) {
        val defaultUserAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            Log.warn("No default WebView user agent: $e")
            null
        }
        // Spaces in the app name become underscores: app name "My News", version "3.1" and SDK "7"
        // give "My_News/3.1 RichieSDK/7".
        val appPart = "${appName.replace(' ', '_')}/$appVersion RichieSDK/$sdkVersion"
        // Without a usable default agent, the app part is used alone.
        customWebViewUserAgent = if (defaultUserAgent.isNullOrBlank()) appPart else "$defaultUserAgent $appPart"
    }

    /** Leaves the WebView's own agent when none is configured. */
    @JvmStatic
    fun apply(webView: WebView) {
        customWebViewUserAgent?.let { webView.settings.userAgentString = it }
    }
}
