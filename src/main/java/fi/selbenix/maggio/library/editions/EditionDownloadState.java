/*
 * Names the five states an edition download can be in, and builds its entries list once from
 * values() for reuse.
 */
package fi.selbenix.maggio.library.editions;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum EditionDownloadState {
    DOWNLOADING,
    PREPARING_FOR_PRESENTATION,
    COMPLETED,
    CANCELLED,
    FAILED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
