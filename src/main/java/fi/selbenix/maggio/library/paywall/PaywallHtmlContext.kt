/*
 * Builds the paywall context as a JSON object and runs it as script in the page's web view.
 * updateContext is the entry point. contextJson builds the object alone, with no web view
 * involved.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes the paywall state into a page: the script sets richie.paywallContext and calls the
 * page's richie.onPaywallContextUpdate(context) when the page defines it.
 *
 * The context: articleCount (free articles left), articleAccess ("unknown", "metered",
 * "no_access", "access"), isRestoring, isSignedIn, userName, and products, each with id and
 * state ("purchased", "purchasing", "purchase_error", "unknown"), plus title, description, price,
 * priceAmountMicros, priceCurrencyCode and type when the store has given them.
 */
object PaywallHtmlContext {
    fun updateContext(
        webViewWrapper: MraidWebViewWrapper,
        articleCount: Int,
        subscriptionProducts: Collection<SimpleIapProduct>,
        articleAccess: String,
        userProfile: UserProfile,
        isRestoring: Boolean,
        purchaseErrorListener: PaywallIapContext?,
    ) {
        val context = contextJson(articleCount, subscriptionProducts, articleAccess, userProfile, isRestoring, purchaseErrorListener)
        // The JSON object is written straight into the script as an object literal; an existing
        // window.richie keeps its other members, and the update hook runs only when the page has
        // defined it as a function.
        webViewWrapper.evaluateJavascript(
            "window.richie = window.richie || {}; richie.paywallContext = $context; " +
                "if (typeof richie.onPaywallContextUpdate === 'function') { richie.onPaywallContextUpdate(richie.paywallContext); }"
        )
    }

    internal fun contextJson(
        articleCount: Int,
        subscriptionProducts: Collection<SimpleIapProduct>,
        articleAccess: String,
        userProfile: UserProfile,
        isRestoring: Boolean,
        iapContext: PaywallIapContext?,
    ): JSONObject {
        val products = JSONArray()
        for (product in subscriptionProducts) {
            // The state is the constant's name in lower case, so a state named PURCHASE_ERROR
            // becomes purchase_error.
            val json = JSONObject()
                .put("id", product.id)
                .put("state", product.state.name.lowercase())
            // Store details are added only when the given PaywallIapContext knows a product with
            // the same id; otherwise the entry carries just id and state.
            iapContext?.productForIdentifier(product.id)?.let { storeProduct ->
                json.put("title", storeProduct.title)
                    .put("description", storeProduct.description)
                    .put("price", storeProduct.price)
                    .put("priceAmountMicros", storeProduct.priceAmountMicros)
                    .put("priceCurrencyCode", storeProduct.priceCurrencyCode)
                    .put("type", storeProduct.type)
            }
            products.put(json)
        }
        // A missing user name is sent as JSON null, so the key is always present; articleAccess is
        // passed through unchecked.
        return JSONObject()
            .put("articleCount", articleCount)
            .put("articleAccess", articleAccess)
            .put("isRestoring", isRestoring)
            .put("isSignedIn", userProfile.isAuthenticated())
            .put("userName", userProfile.userName ?: JSONObject.NULL)
            .put("products", products)
    }
}
