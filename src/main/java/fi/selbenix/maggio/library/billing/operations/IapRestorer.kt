/*
 * Restores purchases by handing off to the purchase manager when the news paywall is enabled.
 * Otherwise it shows a long error toast on the activity from the provider, if that activity is not
 * null.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R

/**
 * A handler for restoring the purchases
 */
class IapRestorer(
    private val isNewsPaywallEnabled: Boolean,
    private val purchaseManager: PurchaseManager?,
    private val activityProvider: () -> Activity? // Activity is needed for UI purposes
) {

    /**
     * Fetched once at construction, so the toast text comes from the locale context held at that
     * time.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

    fun restorePurchases() {
        val activity = activityProvider.invoke()
        val failRestoreMessage = { context: Context ->
            Toast.makeText(context, localeContext.getString(
                R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show()
        }

        if (isNewsPaywallEnabled) {
            // A null manager makes this a no-op, and no message is shown.
            purchaseManager?.restorePurchases()
        } else if (activity != null) {
            failRestoreMessage(activity)
        }
    }
}
