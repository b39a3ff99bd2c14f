/*
 * Names three tab group positions and exposes them as an EnumEntries list built once when the
 * class loads.
 */
package fi.selbenix.maggio.library.ui.tabs;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT;

    private static final EnumEntries<TabGroup> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TabGroup> getEntries() {
        return $ENTRIES;
    }
}
