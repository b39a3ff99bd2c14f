package fi.selbenix.maggio.reader.crosswords;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

/**
 * Direction a word runs: VERTICAL goes down, HORIZONTAL goes right.
 */
public enum CrosswordsOrientation {
    VERTICAL,
    HORIZONTAL;

    private static final EnumEntries $ENTRIES = ResultKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
