package fi.selbenix.maggio.library.login.model

import com.google.gson.annotations.SerializedName

/**
 * The app configuration's login views, {"items": [{"type": "paywall_sign_in"}]}.
 */
class LoginViewConfiguration(
    @SerializedName("items") private val items: List<LoginViewItem>? = null,
) {
    /**
     * True when sign-in goes through the paywall's sign-in page.
     */
    val isPaywallSignInConfiguration: Boolean
        get() = items.orEmpty().any { it.getType() == LoginViewItem.Type.PAYWALL_SIGN_IN }
}
