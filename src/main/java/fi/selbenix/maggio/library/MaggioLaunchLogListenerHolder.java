/*
 * Fans out app launch log messages and step completions from one shared holder to every registered
 * AppLaunchLogListener. The holder is itself an AppLaunchLogListener, so a producer reports to
 * INSTANCE while consumers add and remove themselves through the registration methods, all backed
 * by one static set.
 */
package fi.selbenix.maggio.library;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class MaggioLaunchLogListenerHolder implements AppLaunchLogListener {

    public static final MaggioLaunchLogListenerHolder INSTANCE;
    /**
     * Insertion-ordered, so listeners hear events in the order they were added; adding the same
     * listener twice keeps a single entry.
     */
    private static final Set<AppLaunchLogListener> appLaunchLogListeners;

    private MaggioLaunchLogListenerHolder() {
    }

    public final void addAppLaunchLogListener(AppLaunchLogListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        appLaunchLogListeners.add(listener);
    }

    public final void removeAppLaunchLogListener(AppLaunchLogListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        appLaunchLogListeners.remove(listener);
    }

    @Override
    // fi.selbenix.maggio.library.AppLaunchLogListener
    public void onLogChanged(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // toSet copies the listeners first, so a listener that removes itself inside its callback
        // does not disturb this loop.
        for (AppLaunchLogListener it : CollectionsKt.toSet(appLaunchLogListeners)) {
            it.onLogChanged(message);
        }
    }

    @Override
    // fi.selbenix.maggio.library.AppLaunchLogListener
    public void onStepCompleted(int step) {
        for (AppLaunchLogListener it : CollectionsKt.toSet(appLaunchLogListeners)) {
            it.onStepCompleted(step);
        }
    }

    static {
        MaggioLaunchLogListenerHolder maggioLaunchLogListenerHolder = new MaggioLaunchLogListenerHolder();
        INSTANCE = maggioLaunchLogListenerHolder;
        appLaunchLogListeners = new LinkedHashSet();
    }
}
