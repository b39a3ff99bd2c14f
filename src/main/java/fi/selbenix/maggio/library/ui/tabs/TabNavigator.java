/*
 * The setup calls a tab strip tied to a ViewPager takes: the pager, extra page-change listeners,
 * titles, the theme, and the listener for a tap on the already selected tab.
 */
package fi.selbenix.maggio.library.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

/**
 * What TabNavigationController drives in the section swiper: SlidingTabLayout or MenuTabNavigator.
 */
public interface TabNavigator {
    void setViewPager(ViewPager viewPager);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener);

    void setTabTitleProvider(TabTitleProvider tabTitleProvider);

    void setTheme(TabNavigatorTheme theme);

    void setTapToScrollToTopListener(TapToScrollToTopListener listener);
}
