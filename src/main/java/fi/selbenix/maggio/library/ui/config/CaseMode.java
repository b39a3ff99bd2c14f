/*
 * Two case modes; getEntries returns one list built from values() when the class initialises.
 */
package fi.selbenix.maggio.library.ui.config;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum CaseMode {
    UPPER, PASS_THROUGH;

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
