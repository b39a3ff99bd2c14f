package fi.selbenix.editions;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

/**
 * Reasons a cover cannot be delivered; getEntries lists them in declaration order.
 */
public enum CoverError {
    NO_CACHED_COVER,
    INVALID_BOUNDING_BOX,
    CANCELED;

    private static final EnumEntries<CoverError> ENTRIES = ResultKt.enumEntries(values());

    public static EnumEntries<CoverError> getEntries() {
        return ENTRIES;
    }
}
