/*
 * Two row kinds for the bookmarks list, with entries built once from values() and shared.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum EditionBookmarksFragmentViewType {
    HEADER, BOOKMARK;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }

}
