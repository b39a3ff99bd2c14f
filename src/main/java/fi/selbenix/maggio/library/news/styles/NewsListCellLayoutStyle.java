/*
 * Layout styles a news list cell can take, including separate UNRECOGNIZED and NONE values.
 * getEntries returns all of them in declaration order.
 */
package fi.selbenix.maggio.library.news.styles;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NewsListCellLayoutStyle {
    BIG,
    FEATURED,
    SMALL,
    SMALL_GROUP_ITEM,
    FULL_WIDTH_TEXT,
    CAROUSEL_CARD,
    UNRECOGNIZED,
    NONE;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
