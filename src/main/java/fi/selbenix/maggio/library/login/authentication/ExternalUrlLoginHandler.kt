/*
 * Turns a view intent that carries a login link into a sign-in. checkLoginIntent reads the link's
 * query and logs the current user out through LogOutInteractor. Inside the logout callback it
 * stores either a token in the token gateway or basic-auth credentials in userProfile, then calls
 * refreshEntitlements. That refreshes the entitlements and reports true to the callback given at
 * construction. Both providers are looked up from Provider on every access instead of being held.
 */
package fi.selbenix.maggio.library.login.authentication

import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.networking.NetworkUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.ui.LogOutInteractor

class ExternalUrlLoginHandler(context: Context,
                              @get:VisibleForTesting internal val userProfile: UserProfile,
                              private val onEntitlementsProcessedCallback: (Boolean) -> Unit) {
    private val logOutInteractor = LogOutInteractor(context)

    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.entitlementsProvider.get()

    @get:VisibleForTesting
    internal val tokenGateway: TokenGateway?
        get() = Provider.tokenGateway.get()

    /**
     * When no entitlements provider exists, nothing is refreshed and the callback is never called.
     */
    internal fun refreshEntitlements() {
        entitlementsProvider?.let {
            it.refreshEntitlementsIgnoringExpiry()
            onEntitlementsProcessedCallback(true)
        }
    }

    /**
     * Returns true as soon as a login has been started, before logout and refresh finish. False
     * means the intent was not a usable login link.
     */
    fun checkLoginIntent(intent: Intent): Boolean {
        if (Intent.ACTION_VIEW == intent.action) {
            val data = intent.data
            // Login links can't be handled without an entitlements provider
            if (entitlementsProvider == null) {
                return false
            } else {
                if (data != null) {
                    // A token takes precedence: username and password are read only when the token
                    // parameter is absent.
                    val token = data.getQueryParameter("token")
                    var username: String? = null
                    if (token != null) {
                        logOutInteractor.logOut {
                            tokenGateway?.token = token
                            refreshEntitlements()
                        }
                        return true
                    } else {
                        username = data.getQueryParameter("username")
                        val password = data.getQueryParameter("password")
                        // Both must be present, so a link that has only one of them falls through
                        // and returns false.
                        if (username != null && password != null) {
                            logOutInteractor.logOut {
                                userProfile.basicAuthorization = NetworkUtils.encodeBasicAuthorization(username!!, password)
                                refreshEntitlements()
                            }
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
}
