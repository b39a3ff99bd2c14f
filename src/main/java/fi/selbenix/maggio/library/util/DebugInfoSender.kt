/*
 * Builds a plain-text share intent from the registered debug-info provider and shows a chooser for
 * it.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import android.content.Intent
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.standalone.R

/**
 * Hands the app's debug information (the "Key: value" text of AppDebugInfoProvider) to a share
 * target that the user picks, e.g. an e-mail app.
 */
internal class DebugInfoSender(private val activity: Activity) {
    fun sendDebugInfo() {
        // Without a registered provider, nothing happens and the user sees nothing.
        val provider = AppDebugInfoProviderHolder.appDebugInfoProvider ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "${provider.appName} ${provider.versionNumber}")
            .putExtra(Intent.EXTRA_TEXT, provider.appInfo())
        // createChooser always asks the user to pick an app, titled by the button's string, even
        // when one app is set as the default.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ui_send_debug_info_button)))
    }
}
