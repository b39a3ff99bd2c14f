/*
 * Turns the callback-based token request into a Single that emits the token wrapped in Optional.
 */
@file:JvmName("TokenProviderKt")

package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger
): Single<Optional<String>> {
    // subscribeOn runs the token request on the UI executor, and the Single emits only when the
    // callback fires.
    return Single.create<Optional<String>> { emitter ->
        this.token(reason, trigger) { token ->
            emitter.onSuccess(Optional(token))
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
