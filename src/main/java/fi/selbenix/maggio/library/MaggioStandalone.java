/*
 * Tracks the standalone app's launch state in static fields and passes each change to registered
 * AppStateListeners. create builds the MaggioStandaloneApp and registers INSTANCE as its launch
 * listener, which moves the state from UNINITIALIZED to WAITING; the app's callbacks then set OK
 * or RECOVERABLE_ERROR and notify listeners. setSdCardMissing changes the state without notifying
 * anyone, so listeners learn of it only through getState.
 */
package fi.selbenix.maggio.library;

import android.app.Application;

import fi.selbenix.maggio.library.notifications.NotificationsManager;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class MaggioStandalone implements MaggioStandaloneApp.AppLaunchListener {

    public static final MaggioStandalone INSTANCE;
    private static final Set<AppStateListener> appStateListeners;
    /**
     * Error codes already reported; keeps repeated failures with the same code from being reported
     * more than once per process.
     */
    private static final Set<String> initErrorsSent;

    private static MaggioStandaloneApp maggioStandaloneApp;

    private static AppState state;

    public interface AppStateListener {
        void onAppStateChanged(AppState appState, String errorCode);
    }

    private MaggioStandalone() {
    }

    private final void notifyAppStateListeners(String errorCode) {
        // Iterates a copy so listeners may unregister during the callback; each listener gets the
        // state as read at call time, together with the given code.
        for (AppStateListener it : CollectionsKt.toSet(appStateListeners)) {
            it.onAppStateChanged(state, errorCode);
        }
    }

    public final void addAppStateListener(AppStateListener appStateListener) {
        Intrinsics.checkNotNullParameter(appStateListener, "appStateListener");
        appStateListeners.add(appStateListener);
    }

    public final void create(Application application, UserProfile userProfile, NotificationsManager notificationsManager) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        Intrinsics.checkNotNullParameter(notificationsManager, "notificationsManager");
        MaggioStandaloneApp instance = new MaggioStandaloneApp(application, userProfile, notificationsManager);
        maggioStandaloneApp = instance;
        instance.setAppLaunchListener(this);
        // State becomes WAITING only after the listener is attached; calling create again replaces
        // the stored app and resets the state to WAITING.
        state = AppState.WAITING;
    }

    @Override
    // fi.selbenix.maggio.library.MaggioStandaloneApp.AppLaunchListener
    public void onAppInitializationFailed(String errorCode) {
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        state = AppState.RECOVERABLE_ERROR;
        // Example: code "E1" failing twice is reported once but notifies listeners both times; the
        // state is set to RECOVERABLE_ERROR on every call, before listeners run.
        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code " + errorCode, null);
            initErrorsSent.add(errorCode);
        }
        notifyAppStateListeners(errorCode);
    }

    @Override
    // fi.selbenix.maggio.library.MaggioStandaloneApp.AppLaunchListener
    public void onAppReadyToLaunch() {
        state = AppState.OK;
        // Success carries no error code, so listeners receive null here and must accept it.
        notifyAppStateListeners((String) null);
    }

    public final void removeAppStateListener(AppStateListener appStateListener) {
        Intrinsics.checkNotNullParameter(appStateListener, "appStateListener");
        appStateListeners.remove(appStateListener);
    }

    public final void setSdCardMissing() {
        state = AppState.SD_CARD_MISSING;
    }

    public final AppState getState() {
        return state;
    }

    static {
        MaggioStandalone maggioStandalone = new MaggioStandalone();
        INSTANCE = maggioStandalone;
        appStateListeners = new LinkedHashSet();
        initErrorsSent = new LinkedHashSet();
        state = AppState.UNINITIALIZED;
    }
}
