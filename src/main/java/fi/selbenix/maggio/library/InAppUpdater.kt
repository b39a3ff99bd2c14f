/*
 * Checks Google Play for a newer build and starts an in-app update whose type depends on how many
 * days the installed version has been stale. checkForUpdates fetches the update info,
 * startUpdateIfAvailable picks immediate or flexible options, and startUpdate launches the Play
 * flow. When a flexible flow returns RESULT_OK, a listener waits for the download and then shows a
 * snackbar that lets the user install it. The owner should call onDestroy when the activity goes
 * away, because these callbacks arrive asynchronously and check isDestroyed before touching the UI
 * or starting a flow.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.InstallStatus.CANCELED
import com.google.android.play.core.install.model.InstallStatus.DOWNLOADED
import com.google.android.play.core.install.model.InstallStatus.FAILED
import com.google.android.play.core.install.model.InstallStatus.INSTALLED
import com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
import com.google.android.play.core.install.model.UpdateAvailability.UNKNOWN
import com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
import com.google.android.play.core.install.model.UpdateAvailability.UPDATE_NOT_AVAILABLE
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import java.util.Date
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.hours

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext,
) {

    /**
     * Set only when a flexible flow is started, and kept only in memory. It throttles repeat
     * prompts for the lifetime of this instance.
     */
    private var lastFlexibleUpdateShown: Date? = null

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Set by onDestroy. Once it is set, startUpdate and showUpdateCompletedNotification do
     * nothing, so late listener callbacks never use a dead activity.
     */
    private var isDestroyed = false

    fun checkForUpdates() {
        val minTimeBetweenFlexibleUpdates = 20.hours.inWholeMilliseconds

        // Skips the check if a flexible prompt was shown less than 20 hours ago. For example, a
        // check 19 hours after the prompt returns early, while one 20 hours after it goes ahead.
        // If no flexible prompt has been shown, the null check lets the update check run.
        if (lastFlexibleUpdateShown?.let {
                Date().time - it.time < minTimeBetweenFlexibleUpdates
            } == true) {
            return
        }

        if (config.isEnabled.not()) {
            return
        }
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info -> startUpdateIfAvailable(info) }
    }

    private fun startUpdateIfAvailable(info: AppUpdateInfo) = when (info.updateAvailability()) {
        UPDATE_NOT_AVAILABLE, UNKNOWN -> Unit
        UPDATE_AVAILABLE -> {
            // Play may report no staleness; treating that as 0 days means an update is started
            // only when a threshold is 0 or less.
            val days = info.clientVersionStalenessDays() ?: 0

            // With an immediate threshold of 30 and a flexible threshold of 7, a staleness of 10
            // days is flexible-only, and 40 days qualifies for immediate.
            val immediateEligible = days >= config.immediateUpdateThreshold
            val flexibleEligible = days >= config.flexibleUpdateThreshold

            val appUpdateOptions = when {
                immediateEligible -> when {
                    info.isUpdateTypeAllowed(IMMEDIATE) -> AppUpdateOptions.newBuilder(IMMEDIATE).build()
                    // An update old enough for an immediate flow falls back to a flexible one when
                    // Play does not allow the immediate type.
                    info.isUpdateTypeAllowed(FLEXIBLE) -> AppUpdateOptions.newBuilder(FLEXIBLE).build()
                    else -> null
                }

                flexibleEligible -> when {
                    info.isUpdateTypeAllowed(FLEXIBLE) -> AppUpdateOptions.newBuilder(FLEXIBLE).build()
                    else -> null
                }

                else -> null
            }
            appUpdateOptions?.let { startUpdate(info, it) }
        }

        // An immediate update that was already started is resumed here, without checking the
        // staleness thresholds again.
        DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> startUpdate(info, AppUpdateOptions.newBuilder(IMMEDIATE).build())

        else -> Log.warn { "Unknown update availability: ${info.updateAvailability()}" }
    }

    private fun startUpdate(info: AppUpdateInfo, updateOptions: AppUpdateOptions) {
        if (isDestroyed) return
        if (updateOptions.appUpdateType() == FLEXIBLE) {
            // Recorded before the flow's result is known, so a flexible prompt the user dismisses
            // still starts the 20-hour quiet period.
            lastFlexibleUpdateShown = Date()
        }
        appUpdateManager.startUpdateFlow(info, activity, updateOptions)
            .addOnSuccessListener { result ->
                // A cancelled immediate update closes the app
                if (updateOptions.appUpdateType() == IMMEDIATE && result == 0) {
                    exitProcess(0)
                }
                // An immediate update that returns RESULT_OK needs nothing further here; only a
                // flexible one goes on to monitoring.
                when (result) {
                    RESULT_OK -> if (updateOptions.appUpdateType() == FLEXIBLE) monitorFlexibleUpdate()
                    else -> Log.warn {
                        "Update failed with result: $result"
                    }
                }
            }
    }

    fun onDestroy() {
        isDestroyed = true
    }

    private fun monitorFlexibleUpdate() {
        val listener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if (state.installStatus() == DOWNLOADED) {
                    showUpdateCompletedNotification()
                }
                // The listener removes itself on a terminal status, or once the download is done
                // and the snackbar has been shown, so it fires at most one completion notice.
                if (state.installStatus() == INSTALLED || state.installStatus() == FAILED || state.installStatus() == CANCELED || state.installStatus() == DOWNLOADED) {
                    appUpdateManager.unregisterListener(this)
                }
            }
        }
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) return
        Snackbar.make(
            snackbarView,
            localeContext.getString(R.string.ui_app_update_snackbar_title),
            Snackbar.LENGTH_INDEFINITE,
        ).setAction(localeContext.getString(R.string.ui_app_update_snackbar_button)) {
            // Tells Play to install the downloaded flexible update, which restarts the app.
            appUpdateManager.completeUpdate()
        }.setActionTextColor(
            ResourcesCompat.getColor(activity.resources, R.color.m_app_update_button_color, null),
        ).show()
    }
}
