/*
 * Ties a SwipeRefreshLayout to the library sync. The refresh listener calls the caller's lambda
 * first and then, if the layout is still refreshing, asks for an issue sync. A local broadcast
 * receiver clears the spinner when the sync-end action arrives. The receiver is registered with
 * the layout's LocalBroadcastManager while the layout is attached to a window and unregistered on
 * detach, and the constructor registers it at once if the layout is already attached.
 */
package fi.selbenix.maggio.library.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.service.LibrarySyncHolder

/**
 * Pull to refresh on an issue list: a pull runs onRefresh and asks for the issues to be synced;
 * the indicator stops when a sync ends. While the layout is attached it listens for the sync's end.
 */
class LambdaRefreshController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val onRefresh: () -> Unit,
) {
    private val syncEndReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    init {
        swipeRefreshLayout.setOnRefreshListener {
            onRefresh()
            // onRefresh may itself clear isRefreshing, and then no sync is asked for. When there
            // is no sync object, nothing would send the end broadcast, so the spinner is stopped
            // here.
            if (swipeRefreshLayout.isRefreshing) {
                LibrarySyncHolder.librarySync()?.syncIssues() ?: run { swipeRefreshLayout.isRefreshing = false }
            }
        }
        swipeRefreshLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = register()

            override fun onViewDetachedFromWindow(view: View) {
                LocalBroadcastManager.getInstance(view.context).unregisterReceiver(syncEndReceiver)
            }
        })
        if (swipeRefreshLayout.isAttachedToWindow) {
            register()
        }
    }

    private fun register() {
        LocalBroadcastManager.getInstance(swipeRefreshLayout.context)
            .registerReceiver(syncEndReceiver, IntentFilter(SYNC_END))
    }

    private companion object {
        const val SYNC_END = "fi.selbenix.maggio.library.intent.action.SYNC_END"
    }
}
