/*
 * Opens an issue at a bookmarked page in steps chained by callbacks: openIssue stores the guid and
 * page, startSync registers a local receiver and asks the app config updater to sync, the receiver
 * then creates a SingleIssueLoader, onIssuesLoaded shows the first entry and starts
 * IssueDownloader, and onIssueReady opens it at the stored page. The steps share their state
 * through fields (the bookmark, loader, entry, receiver and its manager), so a new run overwrites
 * the previous one's. Every end point ends in cleanAndClose: an empty result, missing download
 * values, a finished download, a ready issue or missing entitlements. cleanAndClose detaches the
 * loader and unregisters the receiver.
 */
package fi.selbenix.maggio.library.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.downloadValuesFromUUID
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader

import java.util.UUID

/**
 * Opens an issue at a bookmarked page, as sent in [NotificationIssueBookmarkAlertPresenter] notifications:
 * - start an app config sync
 * - after sync -> load the bookmarked issue
 * - if the issue is found -> show it with [displayIssue] and download it
 * - when the issue is ready -> open it at the bookmarked page
 *
 * Keep a reference to this class to be able to keep receiving callbacks (sync end callback is sent over receivers)
 */
internal class IssueBookmarkOpener(
    private val context: Context,
    private val openIssue: (CatalogEntry, Int) -> Unit,
    private val displayIssue: (CatalogEntry) -> Unit
) : IssueLoader.IssueLoaderListener,
    IssueDownloader.DownloadCallbacks, IIssueBookmarkOpener {

    /**
     * Set by openIssue; the sync receiver reads its guid and onIssueReady reads its page.
     */
    private var issueBookmark: IssueBookmark? = null
    private var issueLoader: SingleIssueLoader? = null
    private val appStateExecutor: AppStateExecutor = AppStateExecutor()
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * Entry whose download was requested; onIssueReady opens it and the no-entitlement path hands
     * it on.
     */
    private var issue: CatalogEntry? = null
    private val noDownloadEntitlementsProcessor: NoDownloadEntitlementsProcessor =
        NoDownloadEntitlementsProcessor()

    /**
     * Returns before unregistering when no receiver was ever registered; the loader is detached
     * either way.
     */
    private fun cleanAndClose() {
        closeIssueLoader()
        val receiver = syncBroadcastReceiver ?: return
        syncLocalBroadcastManager?.unregisterReceiver(receiver)
    }

    private fun closeIssueLoader() {
        // Only the listener is removed, so loader results arriving after cleanup are not delivered
        // here.
        issueLoader?.setListener(null)
    }

    private fun configureSyncListener() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val type = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                // Only a SYNC_END broadcast whose SYNC_TYPE extra is 300 starts the load; a
                // missing extra reads as 0 and is ignored, leaving the receiver registered for the
                // next broadcast.
                if (type == 300) {
                    // App config is now current
                    issueLoader = SingleIssueLoader(issueBookmark?.guid.toString()).apply {
                        setListener(this@IssueBookmarkOpener)
                        refresh()
                    }
                }
            }
        }
        // Unregisters a receiver left from an earlier openIssue call, so one receiver reacts to
        // each sync end.
        syncBroadcastReceiver?.let { syncLocalBroadcastManager?.unregisterReceiver(it) }
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(
            receiver,
            IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        )
        syncBroadcastReceiver = receiver
        syncLocalBroadcastManager = localBroadcastManager
    }

    private fun startSync() {
        // The receiver is registered before the sync is requested, so a sync that ends quickly is
        // not missed.
        configureSyncListener()
        Provider.appConfigUpdater.get { appConfigUpdater -> appConfigUpdater.syncAppConfig() }
    }

    // region IIssueBookmarkOpener
    override fun openIssue(guid: String, page: Int) {
        // UUID.fromString throws IllegalArgumentException for a malformed guid, which propagates
        // to the caller before any bookmark is stored.
        val issueId = UUID.fromString(guid)
        issueBookmark = IssueBookmark(issueId, pageNumber = page)
        appStateExecutor.execute { startSync() }
    }
    // endregion

    // region DownloadCallbacks
    override fun onDownloadProcessFinished(
        issueId: UUID,
        success: Boolean,
        throwable: Throwable?
    ) {
        if (!success) {
            Log.error(throwable)
        }
        // Runs after success and failure alike; opening the issue is left to onIssueReady.
        cleanAndClose()
    }
    // endregion

    // region IssueLoaderListener
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (issues.isEmpty()) {
            cleanAndClose()
        } else {
            // Only the first entry is used, since the loader was built for a single guid.
            val issue = issues[0]
            displayIssue(issue)
            val downloadValues = downloadValuesFromUUID(issue.uuid)
            if (downloadValues != null) {
                IssueDownloader.download(
                    issue.uuid,
                    downloadValues,
                    this
                )
                // Stored for onIssueReady, which opens it, and for
                // onIssueDownloadFailedWithNoEntitlements.
                this.issue = issue
                // The loader is detached here, but the sync receiver stays registered until a
                // download callback runs cleanAndClose.
                closeIssueLoader()
            } else {
                // Without download values the issue stays displayed, but no download starts.
                cleanAndClose()
            }
        }
    }

    override fun onIssueReady(issueId: UUID, intent: Intent?) {
        val issue = this.issue
        if (issue != null) {
            // The page falls back to 1 when no bookmark is stored; when no entry was stored
            // nothing opens, but cleanup still runs.
            openIssue(
                issue,
                issueBookmark?.pageNumber ?: 1
            )
        }
        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(issueId: UUID) {
        noDownloadEntitlementsProcessor.processIssueWithNoAccessToDownload(issue)
        cleanAndClose()
    }
    // endregion
}
