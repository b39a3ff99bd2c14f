/*
 * Lists the all-access entitlement sources an analytics event can report. NONE is the only
 * constant, and getAnalyticsValue returns the string sent with the event.
 */
package fi.selbenix.maggio.library.news.analytics;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NewsEventAllAccessEntitlementSource {
    NONE("none");

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String analyticsValue;

    NewsEventAllAccessEntitlementSource(String analyticsValue) {
        this.analyticsValue = analyticsValue;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getAnalyticsValue() {
        return analyticsValue;
    }
}
