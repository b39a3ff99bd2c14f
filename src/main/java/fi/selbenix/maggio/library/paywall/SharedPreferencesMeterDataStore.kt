/*
 * Persists the meter state in the private news_paywall_meter preferences; writes use apply, so
 * they reach disk in the background.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import java.util.Date

/**
 * Keeps the meter's period start and the articles opened with it in the period.
 */
class SharedPreferencesMeterDataStore(context: Context) {
    private val prefs = context.getSharedPreferences("news_paywall_meter", Context.MODE_PRIVATE)

    /**
     * A stored value of -1 reads as no start; setting null removes the key, which reads back the
     * same way.
     */
    var periodStart: Date?
        get() = prefs.getLong(KEY_PERIOD_START, -1L).takeIf { it >= 0 }?.let { Date(it) }
        set(value) {
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_PERIOD_START) else editor.putLong(KEY_PERIOD_START, value.time)
            editor.apply()
        }

    /**
     * The set that is read is copied, so callers never hold the set the preferences keep.
     */
    var usedArticles: Set<String>
        get() = prefs.getStringSet(KEY_USED_ARTICLES, null)?.toSet() ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_USED_ARTICLES, value.toSet()).apply()
        }

    private companion object {
        const val KEY_PERIOD_START = "period_start"
        const val KEY_USED_ARTICLES = "used_articles"
    }
}
