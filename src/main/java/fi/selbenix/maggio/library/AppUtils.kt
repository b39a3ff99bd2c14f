package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Parcelable
import android.os.Process
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.extensions.editAndCommit
import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {
    private const val KEY_FORCE_FOREGROUND_RESTART_ID = "force_foreground_restart_id"

    fun restartApp(context: Context) {
        val packageName = context.packageName
        val launchIntent: Intent = context.packageManager.getLaunchIntentForPackage(packageName)
                ?: throw IllegalStateException("Unable to determine default activity for $packageName. Does an activity specify the DEFAULT category in its intent filter?")
        // NEW_TASK is required when starting from a non-activity context; CLEAR_TASK makes the
        // relaunch start a fresh back stack instead of resuming old activities.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val intent = Intent(context, ProcessPhoenix::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // ProcessPhoenix reads these two keys to relaunch the given intents and end the process
        // with this pid.
        intent.putParcelableArrayListExtra("phoenix_restart_intents", arrayListOf<Parcelable>(launchIntent))
        intent.putExtra("phoenix_main_process_pid", Process.myPid())
        context.startActivity(intent)
    }

    /**
     * Saves the restart identifier if it has changed, and restarts the app if so.
     *
     * @param context A context used to get the legacy shared preferences
     * @param identifier The restart identifier; a null or blank value clears the saved one
     */
    fun restartAppIfIdentifierHasChanged(context: Context, identifier: String?) {
        if (saveForceForegroundRestartIdentifier(context, identifier)) {
            restartApp(context)
        }
    }

    /**
     * @return True if the restart id changed and the new one was saved
     */
    fun saveForceForegroundRestartIdentifier(context: Context, identifier: String?): Boolean {
        val sp: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)
        val currentId: String? = sp.getString(KEY_FORCE_FOREGROUND_RESTART_ID, null)
        // A blank id counts as none: the stored id is cleared and no restart follows.
        return if (!identifier.isNullOrBlank()) {
            if (identifier != currentId) {
                // Committed synchronously so the new id is on disk before the restart; otherwise
                // the next start could see the old id and restart again.
                sp.editAndCommit {
                    putString(KEY_FORCE_FOREGROUND_RESTART_ID, identifier)
                }
                true
            } else {
                false
            }
        } else {
            // Removal triggers no restart, so an asynchronous write is enough.
            sp.editAndApply {
                remove(KEY_FORCE_FOREGROUND_RESTART_ID)
            }
            false
        }
    }
}
