/*
 * Failure kinds for cover requests, exposed through an entries list built once from values() in
 * declaration order.
 */
package fi.selbenix.editions;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum CoverError {
    NO_CACHED_COVER,
    INVALID_BOUNDING_BOX,
    CANCELED;

    private static final EnumEntries<CoverError> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<CoverError> getEntries() {
        return ENTRIES;
    }
}
