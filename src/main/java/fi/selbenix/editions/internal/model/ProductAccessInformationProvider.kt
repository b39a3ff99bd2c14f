package fi.selbenix.editions.internal.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.internal.service.SyncBroadcaster

/**
 * Tells its listener when what the user may access can have changed: after every finished sync
 * of the issue list or the app config.
 */
object ProductAccessInformationProvider {
    private var updateListener: UpdateListener? = null
    private var receiver: BroadcastReceiver? = null

    interface UpdateListener {
        fun onProductAccessUpdated()
    }

    fun configure(application: Application) {
        if (receiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateListener?.onProductAccessUpdated()
            }
        }
        LocalBroadcastManager.getInstance(application)
            .registerReceiver(receiver, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
        this.receiver = receiver
    }

    fun setUpdateListener(listener: UpdateListener?) {
        updateListener = listener
    }

    /** Clears the listener if it is still this one. */
    fun removeUpdateListener(listener: UpdateListener) {
        if (updateListener === listener) updateListener = null
    }
}
