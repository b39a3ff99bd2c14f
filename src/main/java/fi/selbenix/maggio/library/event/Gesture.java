/*
 * Gesture kinds attached to analytics events, each carrying the lowercase string written as the
 * event's gesture attribute, plus a cached entries list.
 */
package fi.selbenix.maggio.library.event;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum Gesture {
    LEFT_SWIPE("leftswipe"),
    RIGHT_SWIPE("rightswipe"),
    TAP("tap"),
    NONE("none");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    Gesture(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
