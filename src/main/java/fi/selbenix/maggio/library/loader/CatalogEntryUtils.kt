/*
 * Filters catalog entries by calendar day in a chosen time zone, comparing days through a single
 * integer key per date.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object CatalogEntryUtils {
    /**
     * Keeps the entries of products not in dateLimitedProductTags, and those of the listed products
     * that were published on the same day as now in the given time zone.
     */
    fun filterIssuesByTagOrDate(
        issues: List<CatalogEntry>,
        dateLimitedProductTags: Array<String>,
        timeZone: String,
        now: Date,
    ): List<CatalogEntry> {
        // An unknown zone id gives GMT instead of an error.
        val zone = TimeZone.getTimeZone(timeZone)
        val today = dayOf(now, zone)
        return issues.filter { it.productTag !in dateLimitedProductTags || dayOf(it.publishDate, zone) == today }
    }

    /**
     * The key is YEAR*1000 + DAY_OF_YEAR: day 45 of year Y gives Y*1000+45, and since a year has
     * at most 366 days, different days never share a key.
     */
    private fun dayOf(date: Date, zone: TimeZone): Int =
        Calendar.getInstance(zone).run {
            time = date
            get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
        }
}
