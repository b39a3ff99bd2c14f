/*
 * Formats and parses ISO-style timestamps with three shared SimpleDateFormat instances built once
 * in the static initializer. SimpleDateFormat keeps internal state, so each method is
 * synchronized. The instance methods lock on INSTANCE, while the static parseWithTimeZone locks on
 * the class; it alone uses timeZoneDateFormat, so no formatter is shared across the two locks.
 * parseWithTimeZone turns ParseException into an undeclared throw, whereas the other parsers
 * declare it.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.text.StringsKt;

public final class DateFormatProvider {

    public static final DateFormatProvider INSTANCE = new DateFormatProvider();

    private static final SimpleDateFormat timeZoneDateFormat;
    private static final SimpleDateFormat gmtDateFormat;
    private static final SimpleDateFormat timestampFormatRFC3339;

    static {
        // No time zone is set on this formatter, so the offset comes from the parsed string.
        timeZoneDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        // The 'Z' is a literal, not an offset, so the zone is fixed to GMT below.
        gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Milliseconds are required, so "1970-01-01T00:00:00Z" fails to parse here.
        timestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timestampFormatRFC3339.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormatProvider() {

    }

    /**
     * When this method is invoked with a date set to January 01 of 1970,
     * then 00:00:00 GMT - it will return "1970-01-01T00:00:00.000Z".
     */
    @Nullable
    public synchronized String formatRFC3339(@NonNull Date date) {
        return timestampFormatRFC3339.format(date.getTime());
    }

    @Nullable
    public synchronized Date parseRFC3339(@NonNull String dateString) throws ParseException {
        Date date = timestampFormatRFC3339.parse(dateString);
        return date;
    }

    /**
     * Tries to parse a Date in the format of "\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(.*)"
     * Includes the timezone
     */
    @Nullable
    public static synchronized Date parseWithTimeZone(@Nullable String dateString) {
        // Null input returns null.
        try {
            if (dateString != null)
                return timeZoneDateFormat.parse(dateString);
            else
                return null;
        } catch (ParseException e) {
            // rethrowUnchecked never returns. The throw keyword only satisfies the compiler, and
            // the ParseException reaches callers unwrapped.
            throw rethrowUnchecked(e);
        }
    }

    @Nullable
    public synchronized Date parseWithoutTimeZone(@NonNull String dateString) throws ParseException {
        // Empty or whitespace-only input returns null instead of throwing ParseException.
        if (StringsKt.isBlank(dateString))
            return null;
        else
            return gmtDateFormat.parse(dateString);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception passes through without
        // being declared.
        throw (T) thrown;
    }

}
