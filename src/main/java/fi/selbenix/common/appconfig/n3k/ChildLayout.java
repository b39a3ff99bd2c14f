/*
 * Declares two layout constants and exposes them through a cached, immutable EnumEntries list
 * built once from values().
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL;

    private static final /* synthetic */ EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
