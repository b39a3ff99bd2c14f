package fi.selbenix.maggio.library.localnews;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum Screen {
    EDITOR,
    EMPTY_IDS_LIST;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = ResultKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
