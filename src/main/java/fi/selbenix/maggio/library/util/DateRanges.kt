/*
 * Turns a month or a year into a pair of UTC Dates that start at midnight on the first day. Both
 * functions build on startOf.
 */
package fi.selbenix.maggio.library.util

import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The month (1 to 12) of the year as a half-open range, from its first moment to the first moment
 * of the next month, in UTC as the editions catalog counts its months.
 */
fun dateRangeForMonth(year: Int, month: Int): Pair<Date, Date> =
    Pair(startOf(year, month - 1), startOf(year, month))

/**
 * The year as a half-open range, from its first moment to the first moment of the next year, in
 * UTC.
 */
fun dateRangeForYear(year: Int): Pair<Date, Date> =
    Pair(startOf(year, 0), startOf(year + 1, 0))

/**
 * clear() wipes the current time of day and milliseconds that a new calendar carries, so the
 * result lies exactly at midnight. The month index is zero-based, and the calendar is lenient by
 * default: dateRangeForMonth(year, 12) asks for startOf(year, 12), which rolls over into January
 * of year + 1.
 */
private fun startOf(year: Int, zeroBasedMonth: Int): Date =
    GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(year, zeroBasedMonth, 1)
    }.time
