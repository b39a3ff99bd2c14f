/*
 * Keeps one process-wide LibrarySync instance. configure builds it from the given dependencies and
 * supplies DistributionServiceProvider for the HTTP path. librarySync returns whatever was last
 * configured.
 */
package fi.selbenix.maggio.library.service

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import java.util.concurrent.Executor

/**
 * The held instance keeps a Context in a static field; this annotation silences the lint warning
 * about that.
 */
@SuppressLint("StaticFieldLeak")
internal object LibrarySyncHolder {

    private var librarySync: LibrarySync? = null

    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((errorMessage: String, e: Exception?) -> Unit)?,
        onIssuesUpdatedCallback: OnIssuesUpdatedCallback? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?
    ) {
        // Each call replaces any earlier instance without cancelling that instance's pending
        // requests.
        librarySync = LibrarySync(
            context,
            DistributionServiceProvider,
            backgroundExecutor,
            issueCatalog,
            syncBroadcaster,
            isMaggioEnabledProvider,
            canSyncIssuesProvider,
            issuesEtagStore,
            storageLocationProvider,
            errorReporter,
            editionsListProviderFactory,
            onIssuesUpdatedCallback
        )
    }

    /**
     * Returns null until configure has been called.
     */
    fun librarySync(): LibrarySync? {
        return librarySync
    }

}
