/*
 * Watches the token stream from the entitlements provider and turns each new token into a
 * login-state event for the registered listeners. The constructor subscribes once, and every token
 * it emits goes through checkUpdatedToken. That method compares the token with previousToken, the
 * only shared state, and calls notifyListeners when the state has changed. previousToken starts
 * from the token gateway, so a token that is already present at construction raises no LOGGED_IN.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.entitlements.TokenGateway

/**
 * Tracks the login token and notifies listeners when the user logs in, logs out or the entitlements change.
 */

class LoginStateProvider {

    /**
     * A set, so registering the same listener twice still notifies it only once per event.
     */
    private val loginStateListeners = mutableSetOf<Listener>()

    /**
     * Reads through the getter declared below, which has no backing field, so it can be used here
     * even though it is declared later.
     */
    private var previousToken: String? = tokenGateway?.token

    enum class LoginState {
        LOGGED_IN, LOGGED_OUT, ENTITLEMENTS_CHANGED
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(state: LoginState)
    }

    init {
        (Provider.entitlementsProvider.single.toObservable()
                .flatMap { (it?.value?.jwtObservable ?: throw Exception("no provider available")) }
                .subscribeBy {
                    checkUpdatedToken(it.value)
                }).ignoreDisposable()
    }

    private val tokenGateway: TokenGateway?
        get() = Provider.tokenGateway.get()

    /**
     * When both tokens are null, no branch matches and nothing is sent. Example: with previous
     * null and new "t" it sends LOGGED_IN, and a later null sends LOGGED_OUT.
     */
    private fun checkUpdatedToken(newToken: String?) {
        val currentPreviousToken = previousToken

        when {

            /*
            * Case: User logs out
            *
            * Conditions: newToken is null and currentPreviousToken is not
            * */
            newToken == null && currentPreviousToken != null -> {
                previousToken = null
                notifyListeners(LoginState.LOGGED_OUT)
            }

            /*
            * Case: User logs in
            *
            * Conditions: newToken is not null currentPreviousToken is null
            * */
            newToken != null && currentPreviousToken == null -> {
                previousToken = newToken
                notifyListeners(LoginState.LOGGED_IN)
            }

            /*
            * Case: User is already logged in, check if entitlements have changed
            *
            * Condition: newToken is not null currentPreviousToken is not null
            * */
            newToken != null && currentPreviousToken != null -> {
                val newJwt = Jwt(newToken)
                val currentJwt = Jwt(currentPreviousToken)
                // Stored even when the entitlements match, so the next comparison uses the newest
                // token.
                previousToken = newToken

                // Only the decoded entitlements are compared, so a refreshed token with the same
                // entitlements raises no event.
                if (newJwt.entitlements != currentJwt.entitlements) {
                    notifyListeners(LoginState.ENTITLEMENTS_CHANGED)
                }
            }
        }
    }

    private fun notifyListeners(state: LoginState) {
        for (listener in loginStateListeners) {
            listener.onUserLoggedInStatusChanged(state)
        }
    }

    fun addLoginStateListener(listener: Listener) {
        loginStateListeners.add(listener)
    }

    fun removeLoginStateListener(listener: Listener) {
        loginStateListeners.remove(listener)
    }

    fun getCurrentToken(): String? = tokenGateway?.token
}
