package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import java.util.Date
import java.util.concurrent.TimeUnit

fun vacuumNewsCache(preferences: SharedPreferences) {
    val prefsKey = "lastvacuumcachedate"
    val lastVacuum = preferences.getDate(prefsKey)
    val lastVacuumMs = lastVacuum?.time ?: 0L

    val msInDay = TimeUnit.HOURS.toMillis(24)
    val now = Date().time

    // With no stored date the last vacuum counts as epoch zero, so the first call always vacuums.
    if (now - lastVacuumMs > msInDay) {
        Log.debug { "Vacuuming news cache" }

        // The date is saved before the vacuum runs, so a failed vacuum is not retried for another
        // 24 hours.
        preferences.editAndApply {
            putDate(prefsKey, Date())
        }

        Scopes.main.launchWithOuterScope {
            // If the cache cannot be obtained, the error is logged and the vacuum is skipped.
            val newsCache = try {
                Provider.newsCache.single.valueOrThrow()
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            newsCache?.vacuum()
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuum" }
    }
}
