/*
 * Guards actions that need the network. The connection is checked once through
 * NetworkStateProvider; with a context, exactly one of action or onNoInternet runs synchronously
 * on the calling thread. Call it on the main thread, since the offline branch shows a Toast.
 */
@file:JvmName("RunIfInternetKt")

package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

/**
 * Runs action when there is a connection. Otherwise shows the message (none for 0) and runs
 * onNoInternet. Without a context nothing runs.
 */
fun runIfInternet(
    context: Context?,
    message: Int = R.string.ui_richie_no_internet_connection,
    action: () -> Unit,
    onNoInternet: () -> Unit = {},
) {
    context ?: return
    if (NetworkStateProvider.isInternetConnectionAvailable(context)) {
        action()
    } else {
        if (message != 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        onNoInternet()
    }
}
