/*
 * Drives a tab bar controller over a real fragment activity with two tabs and checks that each tab
 * keeps its own fragment stack. Opening a fragment puts it in the current tab, switching tabs with
 * the bottom bar keeps what each tab showed, and a back press pops only the current tab until it
 * reaches its root. Fragment work is committed through the main looper, so every step is followed
 * by idle() before anything is asserted. The shared visibility tracker is turned on for the back
 * checks and reset after each test.
 */
package fi.selbenix.common.ui.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabBarControllerTest {

    /**
     * Minimal page whose view is a bare TextView; it is used both as a tab root and as an opened
     * article.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }
    }

    /**
     * Each tab creates its root fragment once, so fragment() returns the same instance on every
     * call; the assertSame checks against tabs.get(i).fragment() depend on that. The identifier
     * info is null, and the local info gives a title such as "Tab 0" with a solid colour icon.
     */
    private static ITab tab(int id) {
        return new ITab() {
            private final Fragment root = new Page();

            @Override public int getId() { return id; }
            @Override public IdentifierInfo getIdentifierInfo() { return null; }
            @Override public LocalInfo getLocalInfo() { return new LocalInfo("Tab " + id, new ColorDrawable(0xFF3366CC)); }
            @Override public Fragment fragment() { return root; }
        };
    }

    /**
     * Robolectric's main looper is paused, so posted work such as fragment transactions runs only
     * when this drains it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment that the tab's own back stack shows now. */
    private static Fragment shown(FragmentManager manager, int tabIndex) {
        // Assumes the manager lists the tab fragments in tab order and that a tab's child manager
        // lists only the fragment it shows, since index 0 is read as the visible one.
        TabFragment tab = (TabFragment) manager.getFragments().get(tabIndex);
        return tab.getChildFragmentManager().getFragments().get(0);
    }

    @After
    public void tearDown() {
        // The visibility tracker is a process-wide singleton; leaving it visible would carry into
        // later tests.
        LibraryVisibilityTracker.INSTANCE.setLibraryVisible(false);
    }

    @Test
    public void eachTabKeepsItsBackStackAndBackPopsWithinTheCurrentTab() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The controller places tab fragments by container id, so the container needs a real id
        // before the controller is built.
        container.setId(View.generateViewId());
        // The bottom navigation view gets a Material Components theme wrapper, because Material
        // widgets refuse to inflate under a theme that is not a Material Components one.
        BottomNavigationView bar = new BottomNavigationView(
                new ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new LinearLayout.LayoutParams(100, 400));
        root.addView(bar);
        activity.setContentView(root);
        List<ITab> tabs = Arrays.asList(tab(0), tab(1));
        FragmentManager manager = activity.getSupportFragmentManager();

        // Built with the first tab selected; after idling, the bar has one menu item per tab and
        // tab 0 shows its root.
        TabBarController controller = new TabBarController(activity, manager, bar, null, container.getId(), tabs, tabs.get(0), null, true);
        idle();
        assertEquals(2, bar.getMenu().size());
        assertSame(tabs.get(0).fragment(), shown(manager, 0));

        // Opens an article in tab 0, switches the bar to tab 1 by item id (the tab ids serve as
        // the menu item ids here), opens a second article there, then switches back to tab 0.
        Fragment articleInFirst = new Page();
        controller.openFragment(articleInFirst);
        idle();
        bar.setSelectedItemId(1);
        idle();
        Fragment articleInSecond = new Page();
        controller.openFragment(articleInSecond);
        idle();
        bar.setSelectedItemId(0);
        idle();

        // each tab still shows what was opened in it
        assertSame(tabs.get(0), controller.getCurrentTab());
        assertSame(articleInFirst, shown(manager, 0));
        assertSame(articleInSecond, shown(manager, 1));

        // back pops the current tab only, and stops at its root
        LibraryVisibilityTracker.INSTANCE.setLibraryVisible(true);
        // The first back press is handled and pops the article from tab 0 only, while tab 1 still
        // shows its article. The second press finds tab 0 at its root and returns false.
        assertTrue(TabFragment.Companion.handleBackPressed(manager));
        idle();
        assertSame(tabs.get(0).fragment(), shown(manager, 0));
        assertSame(articleInSecond, shown(manager, 1));
        assertFalse(TabFragment.Companion.handleBackPressed(manager));
    }
}
