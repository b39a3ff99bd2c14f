/*
 * Holds a shared "update running" flag and passes its start and finish on to registered listeners.
 * Listeners are held through weak references, so registering does not keep a listener alive. A
 * collected listener is skipped when notifying, but its empty reference stays in the list.
 * onStartedUpdatingData and onFinishedUpdatingData set the flag before notifying, so a listener
 * that reads isUpdating inside its callback sees the new state.
 */
package fi.selbenix.maggio.library.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteDataUpdateCoordinator {
    private boolean isUpdating;
    /**
     * Each entry wraps a distinct listener instance; addListener keeps out duplicates by identity.
     */
    private List<WeakReference<RemoteDataUpdateCoordinatorListener>> listeners = new ArrayList();

    public interface RemoteDataUpdateCoordinatorListener {
        void onFinishedUpdatingData();

        void onStartedUpdatingData();
    }

    public final void addListener(RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener) {
        Intrinsics.checkNotNullParameter(remoteDataUpdateCoordinatorListener, "listener");
        for (WeakReference<RemoteDataUpdateCoordinatorListener> reference : this.listeners) {
            // Compared by reference, so an equal but separate object is still added.
            if (reference.get() == remoteDataUpdateCoordinatorListener) {
                return;
            }
        }
        this.listeners.add(new WeakReference(remoteDataUpdateCoordinatorListener));
    }

    public final void notifyListenersOnFinishedUpdatingData() {
        // Listeners are called in the order they were added.
        for (WeakReference<RemoteDataUpdateCoordinatorListener> reference : this.listeners) {
            RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener = reference.get();
            if (remoteDataUpdateCoordinatorListener != null) {
                remoteDataUpdateCoordinatorListener.onFinishedUpdatingData();
            }
        }
    }

    public final void notifyListenersOnStartedUpdatingData() {
        for (WeakReference<RemoteDataUpdateCoordinatorListener> reference : this.listeners) {
            RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener = reference.get();
            if (remoteDataUpdateCoordinatorListener != null) {
                remoteDataUpdateCoordinatorListener.onStartedUpdatingData();
            }
        }
    }

    public final void onFinishedUpdatingData() {
        // Flag first: RemoteDataUpdatingIndicatorController reads isUpdating from its callback and
        // would show the old state if these two steps were swapped.
        this.isUpdating = false;
        notifyListenersOnFinishedUpdatingData();
    }

    public final void onStartedUpdatingData() {
        this.isUpdating = true;
        notifyListenersOnStartedUpdatingData();
    }

    public final void removeListener(RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener) {
        Intrinsics.checkNotNullParameter(remoteDataUpdateCoordinatorListener, "listener");
        Iterator<WeakReference<RemoteDataUpdateCoordinatorListener>> it = this.listeners.iterator();
        while (true) {
            if (it.hasNext()) {
                WeakReference<RemoteDataUpdateCoordinatorListener> next = it.next();
                if (next.get() == remoteDataUpdateCoordinatorListener) {
                    // Only the first match is removed; returning right away keeps the iterator
                    // from being used after the list has changed.
                    this.listeners.remove(next);
                    return;
                }
            } else {
                return;
            }
        }
    }

    public final boolean isUpdating() {
        return this.isUpdating;
    }
}
