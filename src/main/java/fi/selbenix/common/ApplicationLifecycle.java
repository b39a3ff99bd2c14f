/*
 * Tracks whether the app process as a whole is in the foreground, using the process-wide
 * lifecycle, and calls the supplied callbacks once per transition. The constructor registers this
 * object as an observer and seeds the flag from the current state. onStateChanged then flips the
 * flag on ON_RESUME and ON_STOP only, and the flag check keeps a repeated event from firing a
 * callback twice. Call stopListeningForApplicationLifecycleCallbacks to detach.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Notifies about application foregrounding and backgrounding state changes.
 */
public final class ApplicationLifecycle implements LifecycleEventObserver {

    public interface Callbacks {
        void onAppToBackground();
        void onAppToForeground();
    }

    private final Callbacks callbacks;
    private final LifecycleOwner processLifecycleOwner;
    /**
     * True means background. It changes only through onStateChanged after construction, so
     * getAppInBackground reports the last transition seen.
     */
    private boolean appInBackground;

    public ApplicationLifecycle(@NonNull Callbacks callbacks) {
        this.callbacks = callbacks;

        this.processLifecycleOwner = ProcessLifecycleOwner.get();
        processLifecycleOwner.getLifecycle().addObserver(this);

        // Only RESUMED counts as foreground here. A process that is STARTED but not yet resumed
        // starts out as background, so its next ON_RESUME fires onAppToForeground.
        appInBackground =
                switch (((LifecycleRegistry)processLifecycleOwner.getLifecycle()).getCurrentState()) {
                    case INITIALIZED -> true;
                    case CREATED -> true;
                    case STARTED -> true;
                    case RESUMED -> false;
                    case DESTROYED -> true;
                };
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Other events such as ON_PAUSE and ON_START are ignored, so a pause without a stop never
        // reports background.
        switch (event) {
            case ON_RESUME -> {
                if (appInBackground) {
                    appInBackground = false;
                    callbacks.onAppToForeground();
                }
            }
            case ON_STOP -> {
                if (!appInBackground) {
                    appInBackground = true;
                    callbacks.onAppToBackground();
                }
            }
        }
    }

    public void stopListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.getLifecycle().removeObserver(this);
    }

    public boolean getAppInBackground() {
        return appInBackground;
    }
}
