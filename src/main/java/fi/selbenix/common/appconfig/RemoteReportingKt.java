package fi.selbenix.common.appconfig;

import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteReportingKt {

    /**
     * Returns whether reporting should be enabled for the given event, using the action of the first config
     * that yields one, otherwise `true`.
     */
    public static final boolean shouldAcceptRemoteReportingEvent(Collection<RemoteReporting> configs, String service, String message, Object context) {
        Intrinsics.checkNotNullParameter(configs, "configs");
        Intrinsics.checkNotNullParameter(service, "service");
        Intrinsics.checkNotNullParameter(message, "message");
        return shouldAcceptRemoteReportingEvent(configs, new RemoteReportingEvent(service, message, context));
    }

    /**
     * Returns whether reporting should be enabled for the given event, using the action of the first config
     * that yields one, otherwise `true`.
     */
    public static final boolean shouldAcceptRemoteReportingEvent(Collection<RemoteReporting> configs, RemoteReportingEvent event) {
        Intrinsics.checkNotNullParameter(configs, "configs");
        Intrinsics.checkNotNullParameter(event, "event");

        // Configs are checked in iteration order. The first one that returns a non-null action
        // decides, and later configs are never asked.
        Iterator iterator = configs.iterator();
        RemoteReporting.Action action = null;
        while (iterator.hasNext()) {
            action = ((RemoteReporting) iterator.next()).action(event);
            if (action != null) {
                break;
            }
        }

        // An empty collection, or one where no config decides, accepts the event.
        if (action == null) {
            return true;
        }
        // Any action other than Enable rejects the event.
        return action instanceof RemoteReporting.Action.Enable;
    }
}
