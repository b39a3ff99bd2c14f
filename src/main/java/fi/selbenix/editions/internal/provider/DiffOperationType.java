package fi.selbenix.editions.internal.provider;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

/**
 * Decoded by DiffOperationTypeParser: "+" maps to ADD and "-" maps to REMOVE.
 */
public enum DiffOperationType {
    ADD,
    REMOVE;

    private static final EnumEntries $ENTRIES = ResultKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
