/*
 * Holds one process-wide map from string keys to tab configuration arrays in a static field. The
 * LinkedHashMap keeps insertion order, the setter swaps the whole map and rejects null, and the
 * getter returns the live map, so edits reach every reader.
 */
package fi.selbenix.maggio.library.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CurrentTabListHolder {
    private static Map<String, TabConfiguration[]> tabsConfiguration = new LinkedHashMap<>();
    public static final CurrentTabListHolder INSTANCE = new CurrentTabListHolder();

    private CurrentTabListHolder() {}

    public static final Map<String, TabConfiguration[]> getTabsConfiguration() {
        return tabsConfiguration;
    }

    public static final void setTabsConfiguration(Map<String, TabConfiguration[]> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        tabsConfiguration = map;
    }
}
