/*
 * Tests InAppUpdater against FakeAppUpdateManager from the Play Core testing library, injected by
 * reflection into the updater's private appUpdateManager field. A bare AppCompatActivity with the
 * app theme hosts a FrameLayout, and its content frame is the container where the updater shows
 * its snackbar. The first test walks a flexible update from confirmation through download to
 * install. The second checks that no dialog or snackbar appears when no update is offered.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig;
import fi.selbenix.maggio.library.standalone.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppUpdaterTest {
    private AppCompatActivity activity;
    private ViewGroup container;
    private FakeAppUpdateManager fake;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(new FrameLayout(activity));
        // android.R.id.content is the frame that holds the activity's content view; the updater
        // receives it as the place to show its snackbar.
        container = activity.findViewById(android.R.id.content);
        fake = new FakeAppUpdateManager(activity);
    }

    /** An updater whose Play Store client is the fake (Play Store is the real client's host). */
    private InAppUpdater updater() throws Exception {
        // The config arguments true, 2 and 30 are passed as they stand. The test below offers
        // version 2 with 3 days of staleness and expects a flexible update.
        InAppUpdater updater = new InAppUpdater(activity, new InAppUpdateConfig(true, 2, 30), container, new LocaleContext(activity, null));
        // The field is replaced after construction, so checkForUpdates and everything after it
        // talk to the fake.
        Field field = InAppUpdater.class.getDeclaredField("appUpdateManager");
        field.setAccessible(true);
        field.set(updater, fake);
        return updater;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk collecting every TextView under view, so that shown() can search the whole
     * container hierarchy.
     */
    private static void textViews(View view, List<TextView> into) {
        if (view instanceof TextView) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Returns the first TextView whose text equals text exactly, or null when none is shown.
     */
    private TextView shown(String text) {
        List<TextView> views = new ArrayList<>();
        textViews(container, views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void offeredUpdateIsDownloadedFlexiblyAndItsSnackbarInstallsIt() throws Exception {
        // Version code 2 is offered and the client has been stale for 3 days. With this config,
        // the updater is expected to start a FLEXIBLE update.
        fake.setUpdateAvailable(2);
        fake.setClientVersionStalenessDays(3);
        updater().checkForUpdates();
        idle();
        assertTrue(fake.isConfirmationDialogVisible());
        assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), fake.getTypeForUpdateInProgress());

        // These fake calls replay the user accepting and the download running to completion. idle
        // then delivers the resulting callbacks so the snackbar can appear.
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        idle();
        String title = activity.getString(R.string.ui_app_update_snackbar_title);
        String button = activity.getString(R.string.ui_app_update_snackbar_button);
        assertNotNull(shown(title));

        // Clicking the snackbar's button is expected to complete the update, which the fake
        // reports as its install splash screen.
        shown(button).performClick();
        idle();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void nothingHappensWhenNoUpdateIsOffered() throws Exception {
        // The fake offers no update unless told to, so checkForUpdates must show neither the
        // confirmation dialog nor the snackbar.
        updater().checkForUpdates();
        idle();
        assertFalse(fake.isConfirmationDialogVisible());
        assertNull(shown(activity.getString(R.string.ui_app_update_snackbar_title)));
    }
}
