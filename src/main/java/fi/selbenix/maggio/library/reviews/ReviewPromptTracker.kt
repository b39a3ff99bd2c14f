/*
 * Persists review-prompt counters in the given preferences; each getter reads them fresh and each
 * event rewrites one key with apply.
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import java.util.Date

/**
 * Remembers, in preferences, the dates of the last capacity app launches, how many issues the
 * user has opened and when the review prompt was last shown.
 */
class ReviewPromptTracker(
    private val capacity: Int,
    private val preferences: SharedPreferences,
) {
    /**
     * Null until the prompt is first requested.
     */
    val lastPromptDate: Date?
        get() = preferences.getLong(KEY_LAST_PROMPT, -1).takeIf { it >= 0 }?.let { Date(it) }

    /** Oldest first. */
    val appLaunches: List<Date>
        get() = preferences.getString(KEY_LAUNCHES, null)
            ?.split(',')
            ?.mapNotNull { it.toLongOrNull()?.let { time -> Date(time) } }
            .orEmpty()

    val issuesRead: Int
        get() = preferences.getInt(KEY_ISSUES_READ, 0)

    /**
     * Records now as the last prompt time.
     */
    fun onPromptRequested() {
        preferences.edit().putLong(KEY_LAST_PROMPT, Date().time).apply()
    }

    fun onAppLaunch() {
        // Appends now and keeps only the newest capacity dates: with capacity 3, [a, b, c] becomes
        // [b, c, d]. The dates are stored as comma-separated epoch milliseconds, and a part that
        // fails to parse is skipped on read.
        val launches = (appLaunches + Date()).takeLast(capacity)
        preferences.edit().putString(KEY_LAUNCHES, launches.joinToString(",") { it.time.toString() }).apply()
    }

    fun onUserOpenIssue() {
        preferences.edit().putInt(KEY_ISSUES_READ, issuesRead + 1).apply()
    }

    private companion object {
        const val KEY_LAST_PROMPT = "review_prompt_last_prompt_date"
        const val KEY_LAUNCHES = "review_prompt_app_launches"
        const val KEY_ISSUES_READ = "review_prompt_issues_read"
    }
}
