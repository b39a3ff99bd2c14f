/*
 * Declares four grouping constants and exposes them through an EnumEntries list built once from
 * values().
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum ArticleGrouping {
    UNGROUPED,
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP;

    public static EnumEntries<ArticleGrouping> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<ArticleGrouping> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
