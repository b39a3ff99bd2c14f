package fi.selbenix.common;

import android.content.SharedPreferences;

import java.util.Date;

public final class SharedPreferencesKt {
    public static final Date getDate(SharedPreferences preferences, String key) {
        // A missing key reads as 0, so a stored time of 0 or earlier also comes back as null.
        long time = preferences.getLong(key, 0L);
        return time > 0L ? new Date(time) : null;
    }

    public static final SharedPreferences.Editor putDate(SharedPreferences.Editor editor, String key, Date date) {
        return editor.putLong(key, date.getTime());
    }
}
