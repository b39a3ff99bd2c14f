/*
 * Two request kinds; getEntries returns the constants in declaration order, REGISTER then
 * DEREGISTER, from a list built once when the class loads.
 */
package fi.selbenix.maggio.library.notifications;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum RequestType {
    REGISTER,
    DEREGISTER;

    private static final EnumEntries<RequestType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return RequestType.$ENTRIES;
    }
}
