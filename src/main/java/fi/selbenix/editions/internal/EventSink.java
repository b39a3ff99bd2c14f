/*
 * Forwards analytics events to the listener, but only those whose name exactly matches one of the
 * AnalyticsEventId name strings. Any other event is dropped without notice. Attribute values are
 * turned into strings in a map that keeps the source order, and the listener receives that map
 * together with the matched id and the event's activity.
 */
package fi.selbenix.editions.internal;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.AnalyticsEvent;
import fi.selbenix.editions.AnalyticsEventId;
import fi.selbenix.editions.AnalyticsListener;
import fi.selbenix.editions.internal.event.EventWriter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class EventSink implements EventWriter {
    private final AnalyticsListener analyticsListener;

    public EventSink(AnalyticsListener analyticsListener) {
        Intrinsics.checkNotNullParameter(analyticsListener, "analyticsListener");
        this.analyticsListener = analyticsListener;
    }

    @Override
    public void write(Event event) {
        AnalyticsEventId eventId;
        Intrinsics.checkNotNullParameter(event, "event");
        AnalyticsEventId[] ids = AnalyticsEventId.values();
        int length = ids.length;
        int i = 0;
        while (true) {
            // The reset on each pass means that running off the end of the array leaves eventId
            // null.
            eventId = null;
            if (i >= length) {
                break;
            }
            AnalyticsEventId candidate = ids[i];
            if (Intrinsics.areEqual(candidate.getId(), event.getName())) {
                eventId = candidate;
                break;
            }
            i++;
        }
        if (eventId == null) {
            return;
        }
        // LinkedHashMap keeps attributes in the source map's iteration order.
        Map<String, String> stringAttributes = new LinkedHashMap<>();
        Map<String, Object> attributes = event.getAttributes();
        if (attributes == null) {
            // Missing attributes become an empty map, so the listener always gets a non-null map.
            attributes = Collections.emptyMap();
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // String.valueOf turns a null value into "null" and, for example, the integer 3 into
            // "3".
            stringAttributes.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        this.analyticsListener.onAnalyticsEvent(new AnalyticsEvent(eventId, stringAttributes, event.getActivity()));
    }
}
