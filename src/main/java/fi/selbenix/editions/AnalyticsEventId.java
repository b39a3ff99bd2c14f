/*
 * Pairs each analytics event constant with the exact name string that incoming events carry, and
 * exposes the constants through an entries list built once when the class loads.
 */
package fi.selbenix.editions;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum AnalyticsEventId {
    EVENT_DID_BEGIN_READING("Opened issue"),
    EVENT_DID_NAVIGATE_TO_PAGE("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW("Did navigate to page grid view"),
    EVENT_DID_ROTATE_TO_ORIENTATION("Did rotate to orientation"),
    EVENT_DID_OPEN_TOC_LIST("Did open TOC list"),
    EVENT_DID_CLOSE_TOC_LIST("Did close TOC list"),
    EVENT_DID_OPEN_LINK("Page did open link"),
    EVENT_DID_DESTROY_READING_ACTIVITY("Did destroy reading activity");

    /**
     * The event sink matches an event to a constant by exact, case-sensitive equality with this
     * string, so renaming one stops matching events that still use the old name.
     */
    private final String id;
    private static final EnumEntries<AnalyticsEventId> ENTRIES = EnumEntriesKt.enumEntries(values());

    AnalyticsEventId(String id) {
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    public static EnumEntries<AnalyticsEventId> getEntries() {
        return ENTRIES;
    }
}
