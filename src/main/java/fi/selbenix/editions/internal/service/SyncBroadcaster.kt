/*
 * Announces the start and end of a sync through a LocalBroadcastManager, so only receivers in the
 * same process get the intents. A single flag per instance links the two calls: the first start
 * call sends a start intent and sets the flag, and end calls broadcast only once it is set.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class SyncBroadcaster(
    private val localBroadcastManager: LocalBroadcastManager,
) {

    /**
     * Set by the first broadcastStartSync and never cleared here, so later start calls on the same
     * instance send nothing.
     */
    private var syncNotified = false

    fun broadcastStartSync(syncType: Int) {
        if (!syncNotified) {
            val intent = Intent(ACTION_SYNC_START).apply {
                putExtra(EXTRA_SYNC_TYPE, syncType)
            }
            localBroadcastManager.sendBroadcast(intent)
            syncNotified = true
        }
    }

    /**
     * Sends nothing unless a start was broadcast first; it leaves the flag set, so each repeated
     * end call broadcasts again.
     */
    fun broadcastEndSync(syncType: Int, success: Boolean, statusCode: Int? = null) {
        if (syncNotified) {
            val intent = Intent(ACTION_SYNC_END).apply {
                putExtra(EXTRA_SYNC_TYPE, syncType)
                putExtra(EXTRA_SYNC_SUCCESS, success)
                // With a null status code the intent carries no STATUS_CODE key at all, rather
                // than some default value.
                if (statusCode != null) {
                    putExtra(EXTRA_SYNC_CODE, statusCode)
                }
            }
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    companion object {
        /**
         * Each action and extra name below begins with its matching prefix.
         */
        const val DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action."
        const val ACTION_SYNC_START = "fi.selbenix.maggio.library.intent.action.SYNC_START"
        const val ACTION_SYNC_END = "fi.selbenix.maggio.library.intent.action.SYNC_END"

        const val DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra."
        const val EXTRA_SYNC_TYPE = "fi.selbenix.maggio.library.intent.extra.SYNC_TYPE"
        const val EXTRA_SYNC_SUCCESS = "fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS"
        const val EXTRA_SYNC_CODE = "fi.selbenix.maggio.library.intent.extra.STATUS_CODE"

        const val SYNC_TYPE_ISSUES = 300
        const val SYNC_TYPE_APP_CONFIG = 301
    }
}
