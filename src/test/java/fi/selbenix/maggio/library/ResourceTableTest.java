/*
 * Looks up ids from the R classes of several packages in the app's merged resources and checks
 * that each resolves to the expected entry name, formatted string or dimension.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's resource package agrees with the fixed ids of the first commit's R classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTableTest {

    @Test
    public void pinnedIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("ui_richie_no_internet_connection",
                res.getResourceEntryName(fi.selbenix.common.R.string.ui_richie_no_internet_connection));
        // Formats the string with the argument "x", so the check covers the string's placeholder
        // as well as its id.
        assertEquals("Could not open the issue: x",
                res.getString(fi.selbenix.editions.R.string.ui_error_generic_issue_open_error, "x"));
        assertEquals("activity_issue_reading", res.getResourceEntryName(fi.selbenix.maggio.R.layout.activity_issue_reading));
        // Only the sign is checked, so the assertion does not depend on the dimension's unit or on
        // the screen density.
        assertTrue(res.getDimensionPixelSize(fi.selbenix.maggio.R.dimen.maggio_selected_spread_frame_width) > 0);
    }
}
