/*
 * Lists the two local news screens, the editor and the empty-id-list screen, with a prebuilt
 * entries list.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum Screen {
    EDITOR,
    EMPTY_IDS_LIST;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
