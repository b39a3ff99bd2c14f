/*
 * Checks how FirebaseTokenUpdateListener.ensureFirebaseId ends the launch's wait for a push token,
 * judged by what it reports to the launch log listeners. setUp starts Firebase through its init
 * provider, takes the legacy preferences that hold the token, and registers a listener that
 * records every log message and completed step. tearDown removes that listener again. One test
 * stores a token first and expects the wait to complete at once with the ENSURE_FIREBASE_ID step.
 * The other lets Firebase fail and expects completion with no step, then shows that a token
 * written after subscribing also completes a new wait.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.provider.FirebaseInitProvider;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.LaunchCompletedSteps;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import io.reactivex.observers.TestObserver;

/** The launch's wait for a push token: Firebase is the host; here it has no Play services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseTokenUpdateListenerTest {
    /**
     * Every message passed to onLogChanged, in order; the tests search it for the outcome of the
     * token lookup.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Step values passed to onStepCompleted; staying empty means the wait ended without marking
     * the step done.
     */
    private final List<Integer> steps = new ArrayList<>();
    private final AppLaunchLogListener launchLog = new AppLaunchLogListener() {
        @Override
        public void onLogChanged(String message) {
            log.add(message);
        }

        @Override
        public void onStepCompleted(int step) {
            steps.add(step);
        }
    };
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // The process start runs the manifest's FirebaseInitProvider; Robolectric leaves providers to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fi.selbenix.maggio.library.standalone.firebaseinitprovider");
        // The listener reads the token key from these same preferences, so the tests write the
        // token here.
        preferences = AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication());
        // Registered before any ensureFirebaseId call, so no message from the wait is missed.
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(launchLog);
    }

    @After
    public void tearDown() {
        // The holder is a process-wide object, so without this removal the listener and its lists
        // would keep collecting from later tests.
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(launchLog);
    }

    @Test
    public void storedTokenEndsTheWaitAtOnce() {
        // commit writes synchronously, so the token is already present when the listener is built.
        preferences.edit().putString("push_instance_token", "stored-token").commit();

        TestObserver<?> wait = new FirebaseTokenUpdateListener(preferences).ensureFirebaseId().test();

        // test() subscribes at once, and no looper is idled, so the stored token alone completes
        // the wait.
        wait.assertComplete();
        assertTrue(log.contains("Found firebase ID!"));
        assertEquals(List.of(LaunchCompletedSteps.ENSURE_FIREBASE_ID.getValue()), steps);
    }

    @Test
    public void libraryFailureEndsTheWaitAndATokenWrittenLaterIsKept() throws Exception {
        TestObserver<?> wait = new FirebaseTokenUpdateListener(preferences).ensureFirebaseId().test();
        // Without Play services Firebase answers with an error, well before the 15 s timeout.
        for (int i = 0; i < 100 && wait.valueCount() == 0; i++) {
            // Firebase's answer reaches the main looper, which Robolectric runs only when idled;
            // up to 100 rounds of idling plus a short real sleep give the background lookup time,
            // and the loop stops once the observer has a value.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        wait.assertComplete();
        // The log is the failure message, so a failing check prints everything that was logged.
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("Exception getting firebase ID")));
        // A failed lookup still completes the wait but never reports the ENSURE_FIREBASE_ID step.
        assertTrue(steps.isEmpty());

        // The host hands the token over later, as Firebase does through onNewToken.
        FirebaseTokenUpdateListener listener = new FirebaseTokenUpdateListener(preferences);
        // Subscribed before any token exists, so only the later preferences write can complete
        // this wait.
        TestObserver<?> second = listener.ensureFirebaseId().test();
        preferences.edit().putString("push_instance_token", "new-token").commit();
        // No idling between the commit and this check, so the write itself ends the wait.
        second.assertComplete();
    }
}
