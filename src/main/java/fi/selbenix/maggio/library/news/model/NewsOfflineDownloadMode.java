/*
 * Lists when news may be downloaded for offline use. Each mode has an integer code from 0 to 2,
 * returned by getValue; for example, WIFI is 1.
 */
package fi.selbenix.maggio.library.news.model;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NewsOfflineDownloadMode {
    NEVER(0),
    WIFI(1),
    ALWAYS(2);

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final int value;

    NewsOfflineDownloadMode(int value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
