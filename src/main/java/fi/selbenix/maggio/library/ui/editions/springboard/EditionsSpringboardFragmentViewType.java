/*
 * Declares three constants and builds their entries list once from values(); getEntries() returns
 * that same cached list on every call.
 */
package fi.selbenix.maggio.library.ui.editions.springboard;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum EditionsSpringboardFragmentViewType {
    PRODUCT,
    EDITORIAL_HEADER,
    EDITION;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
