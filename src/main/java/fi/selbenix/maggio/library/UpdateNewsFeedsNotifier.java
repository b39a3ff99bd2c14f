/*
 * Broadcasts a parameterless feeds-updated signal to registered listeners. Any caller invokes
 * feedsUpdated on INSTANCE, and each listener in the static insertion-ordered set has its own
 * feedsUpdated called in turn.
 */
package fi.selbenix.maggio.library;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateNewsFeedsNotifier {

    public static final UpdateNewsFeedsNotifier INSTANCE;
    private static Set<UpdateNewsFeedsNotifierListener> listeners;

    public interface UpdateNewsFeedsNotifierListener {
        void feedsUpdated();
    }

    private UpdateNewsFeedsNotifier() {
    }

    private final void notifyListeners() {
        // Walks the live set in registration order rather than a copy, calling each listener on
        // the caller's thread.
        for (UpdateNewsFeedsNotifierListener it : listeners) {
            it.feedsUpdated();
        }
    }

    public final void addListener(UpdateNewsFeedsNotifierListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // A listener added twice is kept once, so it is called once per update.
        listeners.add(listener);
    }

    public final void feedsUpdated() {
        notifyListeners();
    }

    public final void removeListener(UpdateNewsFeedsNotifierListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }

    static {
        UpdateNewsFeedsNotifier updateNewsFeedsNotifier = new UpdateNewsFeedsNotifier();
        INSTANCE = updateNewsFeedsNotifier;
        listeners = new LinkedHashSet();
    }
}
