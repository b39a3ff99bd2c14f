/*
 * Failure kinds that opening an edition can report; getEntries returns them in declaration order
 * from a list built once at class load.
 */
package fi.selbenix.editions;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum OpenError {
    EDITION_NOT_DOWNLOADED,
    EDITION_NOT_FOUND,
    EDITION_USER_NO_ACCESS,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_OPENING_ERROR;

    private static final EnumEntries<OpenError> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<OpenError> getEntries() {
        return ENTRIES;
    }
}
