/*
 * Broadcasts "user moved to a new screen" to registered listeners. currentScreenChanged logs the
 * given reason at debug level and notifies every listener still alive; the reason is not passed
 * on. Listeners are held weakly and added once by identity, so a listener stays registered only
 * while other code holds it.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenTracker {
    private List<WeakReference<ScreenTrackerListener>> listeners = new ArrayList();

    public interface ScreenTrackerListener {
        void onUserNavigatedToNewScreen();
    }

    private final void notifyListeners() {
        for (WeakReference<ScreenTrackerListener> reference : this.listeners) {
            ScreenTrackerListener screenTrackerListener = reference.get();
            if (screenTrackerListener != null) {
                screenTrackerListener.onUserNavigatedToNewScreen();
            }
        }
    }

    public final void addListener(ScreenTrackerListener screenTrackerListener) {
        Intrinsics.checkNotNullParameter(screenTrackerListener, "listener");
        for (WeakReference<ScreenTrackerListener> reference : this.listeners) {
            // Reference comparison, so the same listener instance is never stored twice.
            if (reference.get() == screenTrackerListener) {
                return;
            }
        }
        this.listeners.add(new WeakReference(screenTrackerListener));
    }

    public final void currentScreenChanged(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        Log.debug("Current screen changed: " + reason);
        notifyListeners();
    }
}
