/*
 * Downloads an issue in the background when a push payload names it under "issue_guid" and the
 * user has visible push notifications enabled. handleNotification stores the guid and starts a
 * sync at once when MaggioStandalone reports AppState.OK, or else waits for onAppStateChanged to
 * report it. When the sync ends, the receiver loads the issue with SingleIssueLoader and
 * onIssuesLoaded starts IssueDownloader for the first entry. The download callbacks finish with
 * cleanAndClose, and nothing is shown or opened: onIssueReady only cleans up. The guid, loader,
 * receiver and entry are fields that these callbacks share.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.downloadValuesFromUUID
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader

import java.util.UUID

class NotificationIssueDownloader(val context: Context) : PushNotificationDataHandler,
    IssueLoader.IssueLoaderListener, IssueDownloader.DownloadCallbacks, MaggioStandalone.AppStateListener {

    /**
     * When this is null, handleNotification treats visible notifications as disabled and does
     * nothing.
     */
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    private var issueLoader: SingleIssueLoader? = null
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * Assigned in handleNotification before any sync starts; the sync receiver reads it when it
     * builds the loader.
     */
    private lateinit var issueGuid: String
    private var issue: CatalogEntry? = null
    private val maggioStandalone: MaggioStandalone = MaggioStandalone.INSTANCE
    private val noDownloadEntitlementsProcessor: NoDownloadEntitlementsProcessor =
        NoDownloadEntitlementsProcessor()

    /**
     * Returns before unregistering when no receiver has been registered; the loader is closed
     * either way.
     */
    private fun cleanAndClose() {
        closeIssueLoader()
        val receiver = syncBroadcastReceiver ?: return
        syncLocalBroadcastManager?.unregisterReceiver(receiver)
    }

    private fun closeIssueLoader() {
        issueLoader?.setListener(null)
        // Besides detaching the listener, the loader is paused as well.
        issueLoader?.pause()
    }

    private fun configureSyncListener() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val type = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                // Only a SYNC_TYPE of 300 triggers the load; a missing extra reads as 0 and the
                // receiver keeps waiting.
                if (type == 300) {
                    // App config is now current
                    issueLoader = SingleIssueLoader(issueGuid).apply {
                        setListener(this@NotificationIssueDownloader)
                        refresh()
                    }
                }
            }
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(
            receiver,
            IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        )
        syncBroadcastReceiver = receiver
        syncLocalBroadcastManager = localBroadcastManager
    }

    private fun startSync() {
        // The receiver is registered before syncAppConfig is called, so a sync that ends quickly
        // is still caught.
        configureSyncListener()
        Provider.appConfigUpdater.get { appConfigUpdater -> appConfigUpdater.syncAppConfig() }
    }

    // region DownloadCallbacks
    override fun onDownloadProcessFinished(
        issueId: UUID, success: Boolean, throwable: Throwable?
    ) {
        if (!success) {
            Log.error(throwable)
        }
        // Success and failure get the same cleanup; a failure is only logged.
        cleanAndClose()
    }
    // endregion

    // region PushNotificationDataHandler
    override fun handleNotification(
        data: Map<String, String>,
        notificationId: Int,
        notificationIcon: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int
    ) {
        val issueGuid = data["issue_guid"]
        val visibleNotificationsEnabled =
            userProfile?.areUserVisiblePushNotificationsEnabled() ?: false
        // Both conditions must hold; otherwise the payload is ignored and no field changes.
        if (issueGuid != null && visibleNotificationsEnabled) {
            this.issueGuid = issueGuid
            if (maggioStandalone.state == AppState.OK) {
                startSync()
            } else {
                // The sync waits until the app state becomes OK; onAppStateChanged then removes
                // this listener.
                maggioStandalone.addAppStateListener(this)
            }
        }
    }
    // endregion

    // region AppStateListener
    override fun onAppStateChanged(appState: AppState, message: String?) {
        if (appState == AppState.OK) {
            // The listener is removed on the first OK, so later state changes do not start another
            // sync.
            maggioStandalone.removeAppStateListener(this)
            startSync()
        }
    }
    // endregion

    // region IssueLoaderListener
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (issues.isEmpty()) {
            cleanAndClose()
        } else {
            // Only the first entry is downloaded.
            val issue = issues[0]
            val downloadValues = downloadValuesFromUUID(issue.uuid)
            if (downloadValues != null) {
                IssueDownloader.download(
                    issue.uuid,
                    downloadValues,
                    this
                )
                // Kept so the no-entitlement callback can pass the entry to the processor.
                this.issue = issue
                closeIssueLoader()
            } else {
                // Without download values there is nothing to fetch, so it only cleans up.
                cleanAndClose()
            }
        }
    }

    override fun onIssueReady(issueId: UUID, intent: Intent?) {
        // We are just downloading here
        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(issueId: UUID) {
        noDownloadEntitlementsProcessor.processIssueWithNoAccessToDownload(issue)
        cleanAndClose()
    }
    // endregion

    companion object : PushNotificationDataHandlerDataKeyProvider {
        /**
         * The guid key here is "issue_guid" with an underscore, matching the lookup in
         * handleNotification.
         */
        private val dataKeys = listOf("issue_guid")

        override fun getDataKeys(): List<String> {
            return dataKeys
        }
    }
}
