/*
 * Shows a short toast after a purchase restore: an error, nothing to restore, or restored. A
 * restore that AutomaticIapRestorer started on its own stays silent on errors and on an empty
 * result. Only its success with subscriptions is shown.
 */
package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

class SubscriptionRestoreUiNotifier(
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

    fun notifyUserIfNeeded(descriptions: InAppPurchaseDescriptions?, hadErrors: Boolean) {
        val isStartupSubscriptionRestore = if (automaticIapRestorer?.restoringPaywallPurchasesAutomatically == true) { 
            true 
        } else {
            false
        }
        // Clearing the flag means only the first call after an automatic restore counts as
        // startup. With no restorer, every call counts as manual.
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false

        if (isStartupSubscriptionRestore && hadErrors) { return }

        // Null descriptions or a null subscription list count as no subscriptions.
        val hasSubscriptions = descriptions?.subscriptions?.isNotEmpty() == true
        val noSubscriptionsToRestore = hasSubscriptions.not()

        if (noSubscriptionsToRestore && isStartupSubscriptionRestore) {
            // Manual restore is not active, so just drop this silently
            return
        }

        val text = buildString {
            if (hadErrors) {
                append(localeContext.getString(R.string.ui_detail_error_restore))
            } else {
                if (noSubscriptionsToRestore) {
                    append(localeContext.getString(R.string.ui_no_subscription_to_restore))
                } else {
                    append(localeContext.getString(R.string.ui_subscription_restored))
                }
            }
        }

        // If no toast poster is available, nothing is shown.
        Provider.toastPoster.get()?.post(text, Toast.LENGTH_SHORT)
    }
}
