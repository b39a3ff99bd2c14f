/*
 * Two toggle constants; their entries list is built once from values() when the enum loads.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum ToggleType {
    ZOOM_ADJUST, STORAGE_SELECTION;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
