/*
 * Kinds of settings rows; getEntries returns the three constants in declaration order.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum SettingsItemType {
    TOGGLE,
    APP_VERSION,
    BUTTON_GROUP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
