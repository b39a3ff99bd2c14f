/*
 * Robolectric test of MenuTabNavigator inflated from m_library_swiper_compact. A ViewPager with
 * three TextView pages, a logo and a TabTitleProvider are attached. The test then drives the menu
 * button, the tab list and the pager, checking each time which of the logo view and the title view
 * is visible. The navigator follows the pager, so a page change updates the toolbar whether it
 * comes from the list or from setCurrentItem.
 */
package fi.selbenix.maggio.library.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.standalone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The section swiper's menu form (m_library_swiper_compact): the menu button opens the tab list,
 * a tap on a tab switches the page and the toolbar shows that tab's title; a swipe to page 0
 * shows the logo again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuTabNavigatorTest {
    /**
     * Shared by the pager adapter and the title provider, so page positions and titles line up.
     */
    private static final String[] TITLES = {"Front", "Sports", "Culture"};

    @Test
    public void tabListSwitchesPagesAndToolbarFollows() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Inflated under a Material Components theme so the layout's Material views can be
        // created; the null parent means no root layout params are applied.
        MenuTabNavigator navigator = (MenuTabNavigator) LayoutInflater.from(
                new ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light))
                .inflate(R.layout.m_library_swiper_compact, null, false);
        activity.setContentView(navigator);
        ViewPager pager = navigator.findViewById(R.id.m_viewpager);
        // Each page is a TextView added to the container and returned as its own key, which is why
        // isViewFromObject compares identity.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return TITLES.length; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText(TITLES[position]);
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        ColorDrawable logo = new ColorDrawable(0xff0000ff);
        // With the pager at page 0, the logo is shown and the text title is hidden.
        navigator.setAppLogo(logo, false);
        navigator.setViewPager(pager);
        navigator.setTabTitleProvider(new TabTitleProvider() {
            @Override public int getCount() { return TITLES.length; }
            @Override public CharSequence getTitle(int position) { return TITLES[position]; }
            // Every tab is placed in the centre group.
            @Override public TabGroup getTabGroup(int position) { return TabGroup.TAB_GROUP_CENTER; }
            @Override public View getTitleView(int position) { return null; }
        });
        TextView title = navigator.findViewById(R.id.m_tab_title_view);
        View logoView = navigator.findViewById(R.id.m_tab_title_image_view);
        assertEquals(View.VISIBLE, logoView.getVisibility());
        assertEquals(View.GONE, title.getVisibility());

        navigator.findViewById(R.id.m_tabs_toc_button).performClick();
        // Idling the main looper runs what the click posted, so the tab list exists and is filled
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = navigator.findViewById(R.id.m_tabs_toc_list_view);
        // Measured and laid out by hand so its view holders are bound;
        // findViewHolderForAdapterPosition returns null for positions that have not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder culture = list.findViewHolderForAdapterPosition(2);
        assertEquals("Culture", ((TextView) culture.itemView.findViewById(R.id.m_tab_entry_title_label)).getText().toString());
        culture.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping the third entry moves the pager to index 2 and replaces the logo with the
        // 'Culture' title.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Culture", title.getText().toString());

        // smoothScroll false makes the change immediate, so the toolbar can be checked without
        // idling the looper.
        pager.setCurrentItem(0, false);
        assertEquals(View.VISIBLE, logoView.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
    }
}
