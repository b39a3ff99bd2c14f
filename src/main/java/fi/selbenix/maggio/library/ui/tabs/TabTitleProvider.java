/*
 * Read by position from 0 to getCount() minus 1; a navigator asks each position for its view, its
 * group and, when needed, its title.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * Titles of the section swiper's pages for a tab navigator (the sliding strip or the menu list):
 * how many there are, each one's title, its group and, optionally, a view that shows it.
 */
public interface TabTitleProvider {
    int getCount();

    CharSequence getTitle(int position);

    TabGroup getTabGroup(int position);

    /** A view that shows the tab, or null for a plain title. */
    View getTitleView(int position);
}
