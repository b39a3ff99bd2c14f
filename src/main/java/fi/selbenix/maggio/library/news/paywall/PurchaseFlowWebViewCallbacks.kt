/*
 * Turns a callback URL string from the purchase-flow web view into a typed Callback. The URL must
 * use the maggio-callback scheme, and the action is picked from its first path segment. Its query
 * parameters are carried along in the callback. Any other scheme, a missing segment, an unparsable
 * parameter set or an unlisted segment yields Unknown.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

internal object PurchaseFlowWebViewCallbacks {

    sealed class Callback(val params: Map<String, String>) {
        class CloseView(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class AskPermission(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class SignIn(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        class Unknown : Callback(emptyMap())
        /**
         * Keeps the whole callback string as url alongside the parsed parameters.
         */
        class UniversalLink(params: Map<String, String>, val url: String) : Callback(params)
        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)
    }

    fun onCallback(callback: String): Callback {
        val uri = Uri.parse(callback)
        val scheme = uri.scheme
        val lastSegment = uri.pathSegments.getOrNull(0) ?: return Callback.Unknown()
        val params = PurchaseFlowWebViewCallbacksKt.getQueryParameters(uri) ?: return Callback.Unknown()
        return if (scheme == "maggio-callback") {
            when (lastSegment) {
                "skip-screen" -> Callback.CloseView(params)
                "iap-subscribe" -> Callback.Subscribe(params)
                "ask-permission" -> Callback.AskPermission(params)
                "register" -> Callback.Register(params)
                "sign-in" -> Callback.SignIn(params)
                "reset-meter" -> Callback.ResetMeter(params)
                "section" -> Callback.UniversalLink(params, callback)
                "return-to-frontpage" -> Callback.ReturnToFrontPage(params)
                else -> Callback.Unknown()
            }
        } else {
            Callback.Unknown()
        }
    }
}
