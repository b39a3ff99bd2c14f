/*
 * Lists the access levels a news analytics event can report, each paired with the lowercase string
 * that getAnalyticsValue returns for writing into the event.
 */
package fi.selbenix.maggio.library.news.analytics;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NewsEventAccessLevel {
    NO_ACCESS("no_access"),
    METERED_ACCESS("metered_access");

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String analyticsValue;

    NewsEventAccessLevel(String analyticsValue) {
        this.analyticsValue = analyticsValue;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getAnalyticsValue() {
        return analyticsValue;
    }
}
