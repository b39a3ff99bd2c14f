package fi.selbenix.maggio.library.ui.editions.bookmarks;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum EditionBookmarksFragmentViewType {
    HEADER, BOOKMARK;

    /**
     * Built once from values(), so entries keep declaration order.
     */
    private static final EnumEntries entries = ResultKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }

}
