/*
 * Wraps an Editions instance built from the constructor arguments. After initialize() reports
 * success, it builds the download coordinator, tap handler and deleter on top of that instance's
 * presenter and managers. Feed updates are relayed into two replaying shared flows: one for the
 * cycle and one for the outcome. Download errors become localized toasts on the main scope. The
 * lateinit members exist only after a successful initialize(), so they and cleanupOnLogout must
 * not be used before it.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class EditionsStandalone(
    appId: String,
    public val tokenProvider: EditionsTokenProvider,
    private val application: Application,
    adManager: AdManager,
    acquiredAccuracy: Float,
    appdataNetworking: AppdataNetworking,
) {

    /**
     * Assigned only in continueInitialization; reading any of these three before a successful
     * initialize() throws UninitializedPropertyAccessException.
     */
    public lateinit var downloadCoordinator: EditionsDownloadCoordinator
    public lateinit var editionsDeleter: EditionsDeleter
    public lateinit var editionTapHandler: EditionTapHandler

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    public val editions: Editions = Editions(appId, tokenProvider, null, application, adManager, EditionsConfiguration(acquiredAccuracy), appdataNetworking)

    /**
     * With replay 1 and DROP_OLDEST, tryEmit always succeeds, and a new collector receives only
     * the latest state.
     */
    private val updateFeedMutableFlow = MutableSharedFlow<UpdateState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val updateFlow: SharedFlow<UpdateState> = updateFeedMutableFlow.asSharedFlow()

    private val updateCycleMutableFlow = MutableSharedFlow<UpdateCycleState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val updateCycleFlow: SharedFlow<UpdateCycleState> = updateCycleMutableFlow.asSharedFlow()

    private fun continueInitialization() {
        val downloadCoordinator = EditionsDownloadCoordinator(
            editions.editionPresenter,
            editions.downloadedEditionsManager
        )

        val editionTapHandler = EditionTapHandler(
            application,
            editions.downloadedEditionsProvider,
            editions.editionPresenter,
            downloadCoordinator
        )

        val editionsDeleter = EditionsDeleter(editions.downloadedEditionsManager)

        // Must be assigned before listenToDownloadErrors runs, because that method reads this
        // property.
        this.downloadCoordinator = downloadCoordinator
        this.editionTapHandler = editionTapHandler
        this.editionsDeleter = editionsDeleter
        tokenProvider.setEditionProvider(editions.editionProvider)

        listenToDownloadErrors()
    }

    private fun listenToDownloadErrors() {
        // Runs for every error the coordinator emits, on the main scope, for as long as that scope
        // lives.
        downloadCoordinator.errorFlow.onEach {
            val message = localeContext.getString(
                R.string.ui_error_downloading_edition,
                it.error?.message ?: "Unknown error"
            )
            (Provider.toastPoster.get() as ForegroundToastPoster?)?.post(message, Toast.LENGTH_LONG)
        }.launchIn(Scopes.main)
    }

    public fun cleanupOnLogout() {
        // Cancel all downloads and delete the downloaded editions
        for (downloadInformation in downloadCoordinator.activeDownloads.values) {
            downloadInformation.cancelCallback()
        }

        // The list is read synchronously, before the coroutine starts, so deletion works on this
        // snapshot.
        val downloadedEditions = editions.downloadedEditionsProvider.downloadedEditions()
        Scopes.main.launch {
            // Downloaded entries whose id getEditionForUuid cannot resolve are skipped rather than
            // deleted.
            val editionsToDelete = downloadedEditions.mapNotNull { downloadedEdition ->
                getEditionForUuid(downloadedEdition.id, editions.editionProvider)
            }

            editionsToDelete.forEach {
                Log.debug("Deleting edition ${it.title}")
                editionsDeleter.deleteEdition(it)
            }
        }
    }


    /**
     * Resumes only if the caller has not cancelled. On failure it returns false, and the dependent
     * members stay unset.
     */
    public suspend fun initialize(): Boolean = suspendCancellableCoroutine { continuation ->
        editions.initialize { success ->
            if (!continuation.isCancelled) {
                if (success) {
                    // Runs before resume, so the members are ready by the time the caller sees
                    // true.
                    continueInitialization()
                }
                continuation.resume(success)
            }
        }
    }


    /**
     * Suspends until the feed callback fires; cancelling the caller does not stop the underlying
     * update.
     */
    public suspend fun suspendUpdateFeed(): Unit = suspendCancellableCoroutine { continuation ->
        updateFeed(callback = { continuation.resume(Unit) })
    }

    public fun updateFeed(): Unit = updateFeed(callback = {})

    private fun updateFeed(callback: () -> Unit) {
        // UPDATING is emitted before the request. For example, a failed update yields UPDATING,
        // then UPDATE_FAILED on the outcome flow, then FINISHED.
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed { success ->
            updateFeedMutableFlow.tryEmit(if (success) UpdateState.UPDATED else UpdateState.UPDATE_FAILED)
            // FINISHED is emitted whether the update succeeded or failed, and the callback runs
            // after both emissions.
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            callback()
        }
    }

    /**
     * Tracks whether an update is in progress, independent of its result.
     */
    public enum class UpdateCycleState {
        UPDATING,
        FINISHED
    }

    /**
     * The result of the most recent completed feed update.
     */
    public enum class UpdateState {
        UPDATE_FAILED,
        UPDATED
    }
}
