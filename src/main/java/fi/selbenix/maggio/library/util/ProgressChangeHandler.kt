/*
 * Relays download broadcasts for an issue to its on-screen view holder and to an optional
 * listener. getProgressFilter supplies the six actions that onReceive handles, so the receiver
 * should be registered with it. Each intent carries the issue UUID extra, and broadcasts for
 * issues with no current view holder are dropped before the action is examined.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import java.util.UUID

class ProgressChangeHandler(private val viewHolderProvider: IssueViewHolderProvider) : BroadcastReceiver() {
    /**
     * Callbacks mirror the holder's start, progress and done transitions; the completed action
     * that moves a holder to waiting has no callback.
     */
    interface SimpleListener {
        fun onDownloadStart(uuid: UUID)
        fun onDownloadProgress(uuid: UUID)
        fun onDownloadDone(uuid: UUID)
    }

    var simpleListener: SimpleListener? = null

    companion object {
        @JvmStatic
        fun getProgressFilter() = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE").apply {
            addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
            addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
            addAction("fi.selbenix.maggio.library.intent.action.STOPPED")
            addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
            addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val issueUUID = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))

        val issueViewHolder = viewHolderProvider.getIssueViewHolder(issueUUID) ?: return

        when (action) {
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                issueViewHolder.start()
                simpleListener?.onDownloadStart(issueUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                // Progress falls back to 0 when the extra is absent; the speed text is passed on
                // as given, possibly null.
                issueViewHolder.updateDownloadingProgress(
                        intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0),
                        intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING"))
                simpleListener?.onDownloadProgress(issueUUID)
            }
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED",
            "fi.selbenix.maggio.library.intent.action.ISSUE_READY",
            "fi.selbenix.maggio.library.intent.action.STOPPED" -> {
                // Open failure, readiness and stopping all end the download the same way: the
                // holder is reset with done and the listener is told it finished.
                issueViewHolder.done()
                simpleListener?.onDownloadDone(issueUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> issueViewHolder.waiting()
        }
    }
}
