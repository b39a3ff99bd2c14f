/*
 * Formats article dates using the default locale, which is read at each call.
 */
package fi.selbenix.maggio.library.news

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** An article date as text: the locale's medium date and the time on a 24- or 12-hour clock. */
class DateFormatter(private val is24HourClock: Boolean) {
    /** Null for a null date. */
    fun getFormattedDate(date: Date?): String? {
        date ?: return null
        val locale = Locale.getDefault()
        // "h:mm a" gives, for example, 3:05 PM, and "HH:mm" gives 15:05. The formatters are
        // created on every call, so a locale change takes effect on the next date.
        val time = SimpleDateFormat(if (is24HourClock) "HH:mm" else "h:mm a", locale).format(date)
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date) + " " + time
    }
}
