/*
 * Each method returns a new SimpleDateFormat fixed to Locale.US, so parsing and formatting do not
 * depend on the device's locale.
 */
package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The ISO 8601 date formats of the configuration and list APIs. Each call makes a new
 * DateFormat, as SimpleDateFormat is not thread-safe.
 */
object DateFormatFactory {
    /** e.g. 2023-05-01T10:00:00+03:00 or 2023-05-01T07:00:00Z */
    fun booksJsonDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /** e.g. 2023-05-01T10:00:00.123+03:00 */
    fun readingListDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    /** e.g. 2023-05-01T07:00:00.123Z, read as UTC */
    fun millisecondsWithZDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** e.g. 2023-05-01T07:00:00 without a zone, read as UTC */
    fun readingListFallbackDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * These patterns hold no zone, or only 'Z' as quoted literal text. Without UTC set, the
     * device's zone would apply and "07:00:00.123Z" would parse as 07:00 local time.
     */
    private fun utc(pattern: String): DateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
