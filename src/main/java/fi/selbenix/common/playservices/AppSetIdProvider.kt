/*
 * Looks up the App Set ID through Google Play services and exposes it as a Single. A failed task
 * and any error raised while subscribing both end as AppSetInfo.empty() rather than an error.
 * Results are observed on UiScheduler.scheduler.
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.tasks.TaskExecutors
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter

object AppSetIdProvider {

    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single.create<AppSetInfo> { singleEmitter ->
            appSetIdentifierSubscribe(context, singleEmitter)
        }.onErrorReturn(::appSetIdentifierFallback)
         .observeOn(UiScheduler.scheduler)
    }

    private fun appSetIdentifierSubscribe(context: Context, singleEmitter: SingleEmitter<AppSetInfo>) {
        val appSetIdClient = com.google.android.gms.appset.AppSet.getClient(context)

        val appSetIdInfoTask = appSetIdClient.appSetIdInfo

        // Both listeners run on the main thread executor, and the Single keeps only its first
        // terminal event.
        appSetIdInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { appSetIdInfo ->
            singleEmitter.onSuccess(AppSetInfo(
                identifier = appSetIdInfo.id,
                scope = appSetIdInfo.scope,
            ))
        }
        // A failed lookup still completes, with an empty result
        appSetIdInfoTask.addOnFailureListener(TaskExecutors.MAIN_THREAD) {
            singleEmitter.onSuccess(AppSetInfo.empty())
        }
    }

    /**
     * Used by onErrorReturn for errors thrown inside create, such as from getClient; the error
     * itself is dropped.
     */
    private fun appSetIdentifierFallback(error: Throwable) = AppSetInfo.empty()
}
