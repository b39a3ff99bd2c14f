/*
 * Names the two kinds of change in a diff entry, which DiffOperationTypeParser reads from "+" and
 * "-".
 */
package fi.selbenix.editions.internal.provider;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum DiffOperationType {
    ADD,
    REMOVE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
