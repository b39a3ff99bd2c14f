/*
 * Switches threads only for token(). hasToken is read straight from the wrapped provider on
 * whichever thread calls it, and posting goes through UiThreadExecutor.
 */
package fi.selbenix.common

import android.os.Looper
import fi.selbenix.common.shared.TokenProvider

/**
 * Hands every token request to the wrapped provider on the main thread, and its completion back
 * on the main thread too, whichever thread asked.
 */
class UiThreadTokenProvider(private val tokenProvider: TokenProvider) : TokenProvider {
    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        onMainThread {
            tokenProvider.token(reason, trigger) { token -> onMainThread { completion(token) } }
        }
    }

    /**
     * A caller already on the main thread runs the block at once, so if the wrapped provider
     * answers synchronously, the completion runs before token() returns.
     */
    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else UiThreadExecutor.execute(block)
    }
}
