/*
 * Decides when to ask the user for a store review and shows the dialog. opportunityToDisplayPrompt
 * first applies a cooldown since the last prompt, then a launch-frequency rule, then an
 * issues-read rule, reading its history from ReviewPromptTracker. showPrompt records a prompt only
 * after the dialog is shown. The positive button opens the store listing.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import java.util.Calendar

class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
) {
    companion object {
        var configuredInstance: ReviewPromptManager? = null
    }

    val tracker = ReviewPromptTracker(
        config.appLaunches.times * 2,
        sharedPreferences,
    )

    private fun showPrompt(context: Context) {
        val clickListener =
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                    when (i) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            redirect(context)
                            dialogInterface.dismiss()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> dialogInterface.dismiss()
                    }
                }
        val appName = AppDebugInfoProviderHolder.appDebugInfoProvider?.appName
        val textConfig = config.textConfig
        AlertDialog.Builder(context)
            .setTitle(textConfig.title.replace("{{appname}}", appName ?: ""))
            .setMessage(textConfig.message)
            .setPositiveButton(textConfig.yesText, clickListener)
            .setNegativeButton(textConfig.noText, clickListener)
            .let {
                try {
                    it.create().show()
                    // The prompt is recorded only after show() succeeds, so a failed dialog does
                    // not start the cooldown.
                    tracker.onPromptRequested()
                } catch (exception: Exception) {
                    Log.error("Error trying to show the review prompt")
                }
            }
    }

    fun opportunityToDisplayPrompt(activity: Context): Unit {
        tracker.lastPromptDate?.let { date ->
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)
            // Cooldown: with minimumDaysBetweenPrompts 30, a prompt 10 days ago is after the
            // cutoff, so nothing is shown.
            if (date > calendar.time) return
        }

        // Get the latest appLaunches.times
        val appLaunches =
                tracker.appLaunches.let { allLaunches ->
                    if (allLaunches.size > config.appLaunches.times) {
                        allLaunches.subList(allLaunches.size - config.appLaunches.times, allLaunches.size)
                    } else {
                        allLaunches
                    }
                }

        appLaunches.firstOrNull()?.let { date ->
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)
            // Needs a full window whose first entry is within periodDays: with times 3 and
            // periodDays 7, launches 5, 2 and 1 days ago qualify.
            if (appLaunches.size >= config.appLaunches.times && date >= calendar.time) {
                showPrompt(activity)
                return
            }
        }

        // Otherwise the issues-read count alone decides, and reaching the threshold shows the
        // prompt.
        if (tracker.issuesRead < config.editionsIssuesRead) return

        showPrompt(activity)
    }

    private fun redirect(context: Context) {
        // A market URI; when no app handles it, the error is logged and nothing else happens.
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (exception: ActivityNotFoundException) {
            Log.error("Unable to open play store for review")
        }
    }
}
