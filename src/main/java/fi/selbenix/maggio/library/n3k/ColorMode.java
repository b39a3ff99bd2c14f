/*
 * Two color mode constants with an EnumEntries list created once from values().
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum ColorMode {
    DARK,
    LIGHT;

    public static EnumEntries<ColorMode> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<ColorMode> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
