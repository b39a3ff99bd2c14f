/*
 * Checks when ReviewPromptManager shows its review dialog under a config where, as the tests show,
 * the third app launch or the second opened issue is enough. Every manager in a test uses the same
 * SharedPreferences, so launch counts and the date of a prompt outlive the manager that wrote
 * them. prompted offers one display opportunity and reports whether a dialog is now showing.
 */
package fi.selbenix.maggio.library.reviews;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import fi.selbenix.maggio.library.standalone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReviewPromptManagerTest {
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    /**
     * The tests rely on these thresholds: three launches or two opened issues lead to a prompt.
     */
    private final ReviewPromptConfig config = new ReviewPromptConfig(30, 2,
            new ReviewPromptAppLaunchesConfig(3, 7),
            new ReviewPromptTextConfig("Enjoying {{appname}}?", "Rate us", "Yes", "No"));

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).create().start().resume().get();
        // The AppCompat theme is set before any dialog is built from this activity.
        activity.setTheme(R.style.AppTheme);
        // Robolectric resets app state for each test, so every test starts with empty counts in
        // this file.
        prefs = activity.getSharedPreferences("review-test", Context.MODE_PRIVATE);
    }

    private boolean prompted(ReviewPromptManager manager) {
        // Clearing ShadowDialog first stops a dialog left from an earlier call from counting as
        // this call's prompt.
        ShadowDialog.reset();
        manager.opportunityToDisplayPrompt(activity);
        // Idling runs anything the manager posted to the main thread before the dialog is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void promptsAfterTheConfiguredLaunchesThenWaitsTheMinimumDays() {
        ReviewPromptManager manager = new ReviewPromptManager(config, prefs);
        manager.getTracker().onAppLaunch();
        manager.getTracker().onAppLaunch();
        // Two launches are one short of the threshold.
        assertFalse(prompted(manager));

        manager.getTracker().onAppLaunch();
        assertTrue(prompted(manager));
        // The launches and the prompt's date stay in the preferences: a new manager waits too.
        assertFalse(prompted(new ReviewPromptManager(config, prefs)));
    }

    @Test
    public void enoughIssuesReadAlsoPrompts() {
        ReviewPromptManager manager = new ReviewPromptManager(config, prefs);
        manager.getTracker().onUserOpenIssue();
        // One opened issue is not yet enough.
        assertFalse(prompted(manager));
        manager.getTracker().onUserOpenIssue();
        assertTrue(prompted(manager));
    }
}
