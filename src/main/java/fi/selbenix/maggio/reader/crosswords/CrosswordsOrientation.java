/*
 * Two orientations along which a crossword word is read, with getEntries exposing the constant
 * list built from values() once at class load.
 */
package fi.selbenix.maggio.reader.crosswords;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum CrosswordsOrientation {
    VERTICAL,
    HORIZONTAL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
