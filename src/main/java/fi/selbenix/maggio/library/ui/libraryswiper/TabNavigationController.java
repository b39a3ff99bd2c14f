/*
 * Wires the library's tab navigation to one of two navigators: a sliding tab layout when one is
 * given, otherwise a menu navigator. The constructor places the app logo at once. setup then
 * applies a theme built from the UI configuration, the tab titles, the view pager, the page-change
 * listener and a tap-to-scroll-to-top hook that scrolls the current library page. Every navigator
 * call goes through getNavigator, so the sliding layout wins when both exist, and the calls are
 * skipped when neither does. setTabBarVisible and setViewPager can be called later to toggle the
 * bar or change the pager.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.TopBarConfiguratorKt;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;
import fi.selbenix.maggio.library.ui.tabs.TabNavigator;
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme;
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider;
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

import kotlin.jvm.internal.Intrinsics;

public final class TabNavigationController {
    private final AppLogoPosition appLogoPosition;
    private final AppLogoProvider appLogoProvider;
    /**
     * The logo view is only used when the sliding tab layout exists; the menu navigator receives
     * the logo drawable directly.
     */
    private final ImageView appLogoView;
    private final Context context;
    private final LibraryPageScroller libraryPageScroller;
    private final MenuTabNavigator menuTabNavigator;
    private final NavigationMode navigationMode;
    /**
     * Either navigator may be null; a non-null sliding layout takes precedence over the menu
     * navigator everywhere in this class.
     */
    private final SlidingTabLayout slidingTabLayout;

    /**
     * configureUI runs last because it reads the fields assigned above; calling it earlier would
     * see them still null.
     */
    public TabNavigationController(Context context, SlidingTabLayout slidingTabLayout, MenuTabNavigator menuTabNavigator, ImageView imageView, LibraryPageScroller libraryPageScroller, AppLogoPosition appLogoPosition, AppLogoProvider appLogoProvider, NavigationMode navigationMode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appLogoPosition, "appLogoPosition");
        Intrinsics.checkNotNullParameter(appLogoProvider, "appLogoProvider");
        this.context = context;
        this.slidingTabLayout = slidingTabLayout;
        this.menuTabNavigator = menuTabNavigator;
        this.appLogoView = imageView;
        this.libraryPageScroller = libraryPageScroller;
        this.appLogoPosition = appLogoPosition;
        this.appLogoProvider = appLogoProvider;
        this.navigationMode = navigationMode;
        configureUI();
    }

    /**
     * Places the app logo once. With a sliding layout, the shared top-bar helper adjusts the logo
     * view. Otherwise the menu navigator is given the menu-specific logo, if the provider returns
     * one.
     */
    private final void configureUI() {
        if (this.slidingTabLayout != null) {
            TopBarConfiguratorKt.adjustAppLogo(this.context, this.appLogoView, this.appLogoProvider, this.navigationMode, this.appLogoPosition, this.libraryPageScroller);
            return;
        }
        Drawable appLogoDrawableForMenuTabNavigator = this.appLogoProvider.getAppLogoDrawableForMenuTabNavigator();
        if (appLogoDrawableForMenuTabNavigator != null) {
            MenuTabNavigator menuTabNavigator = this.menuTabNavigator;
            if (menuTabNavigator != null) {
                // The second argument tells the navigator whether the menu logo equals the regular
                // app logo, as compared by equals.
                menuTabNavigator.setAppLogo(appLogoDrawableForMenuTabNavigator, Intrinsics.areEqual(appLogoDrawableForMenuTabNavigator, this.appLogoProvider.getAppLogoDrawable()));
            }
        }
    }

    /**
     * Returns the sliding layout when present, else the menu navigator, which may also be null;
     * callers check for null and then do nothing.
     */
    private final TabNavigator getNavigator() {
        SlidingTabLayout slidingTabLayout = this.slidingTabLayout;
        return slidingTabLayout == null ? this.menuTabNavigator : slidingTabLayout;
    }

    /**
     * Resolves colors for the current theme and takes the indicator height and title styles as
     * configured; only the last two arguments, the paddings, differ between the branches.
     */
    private final TabNavigatorTheme getNavigatorTheme(UiConfiguration uiConfig, boolean tabsHidden) {
        ColorConfiguration colorsConfiguration = uiConfig.getColorsConfiguration();
        Intrinsics.checkNotNullExpressionValue(colorsConfiguration, "getColorsConfiguration(...)");
        // WITH_BUTTONS passes 14 and 14 in the slots that otherwise take the configured top and
        // bottom padding, so those settings and `tabsHidden` have no effect in this mode.
        if (this.navigationMode == NavigationMode.WITH_BUTTONS) {
            return new TabNavigatorTheme(colorsConfiguration.getColorTabBarBackground().colorForCurrentTheme(this.context), colorsConfiguration.getColorTabBarIndicator().colorForCurrentTheme(this.context), uiConfig.getTabBarSelectedIndicatorHeight(), uiConfig.getColorsConfiguration().getSelectionViewBackgroundColor().colorForCurrentTheme(this.context), uiConfig.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(), uiConfig.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(), 14, 14);
        }
        // When `tabsHidden` is true, the bottom padding is forced to 0; e.g. a configured bottom
        // padding of 8 becomes 0 while the top padding is kept.
        return new TabNavigatorTheme(colorsConfiguration.getColorTabBarBackground().colorForCurrentTheme(this.context), colorsConfiguration.getColorTabBarIndicator().colorForCurrentTheme(this.context), uiConfig.getTabBarSelectedIndicatorHeight(), uiConfig.getColorsConfiguration().getSelectionViewBackgroundColor().colorForCurrentTheme(this.context), uiConfig.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(), uiConfig.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(), uiConfig.getAppUiConfiguration().getTabBarViewTopPaddingDP(), !tabsHidden ? uiConfig.getAppUiConfiguration().getTabBarViewBottomPaddingDP() : 0);
    }

    public final void setTabBarVisible(boolean visible) {
        View view = this.slidingTabLayout;
        if (view != null) {
            // A hidden bar takes no layout space. Only the sliding tab layout is affected; a menu
            // navigator stays as it is.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lets the pager be changed after setup; with no navigator the call is ignored.
     */
    public final void setViewPager(ViewPager viewPager) {
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        TabNavigator navigator = getNavigator();
        if (navigator != null) {
            navigator.setViewPager(viewPager);
        }
    }

    /**
     * Pushes the theme, titles, pager, page listener and tap-to-scroll hook to the active
     * navigator in that order. getNavigator is re-read before each step, but it returns the same
     * object each time because its fields are final.
     */
    public final void setup(TabTitleProvider titleProvider, ViewPager viewPager, ViewPager.OnPageChangeListener onPageChangeListener, UiConfiguration uiConfig, boolean tabsHidden) {
        Intrinsics.checkNotNullParameter(titleProvider, "titleProvider");
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        Intrinsics.checkNotNullParameter(onPageChangeListener, "onPageChangeListener");
        Intrinsics.checkNotNullParameter(uiConfig, "uiConfig");
        // The theme is built even when no navigator exists, so uiConfig must still carry a color
        // configuration; a null one fails the check inside getNavigatorTheme.
        TabNavigatorTheme navigatorTheme = getNavigatorTheme(uiConfig, tabsHidden);
        TabNavigator navigator = getNavigator();
        if (navigator != null) {
            navigator.setTheme(navigatorTheme);
        }
        TabNavigator titleNavigator = getNavigator();
        if (titleNavigator != null) {
            titleNavigator.setTabTitleProvider(titleProvider);
        }
        TabNavigator pagerNavigator = getNavigator();
        if (pagerNavigator != null) {
            pagerNavigator.setViewPager(viewPager);
        }
        TabNavigator listenerNavigator = getNavigator();
        if (listenerNavigator != null) {
            listenerNavigator.setOnPageChangeListener(onPageChangeListener);
        }
        TabNavigator scrollNavigator = getNavigator();
        if (scrollNavigator != null) {
            // The scroller is read at tap time; without one, the tap is ignored.
            scrollNavigator.setTapToScrollToTopListener(new TapToScrollToTopListener() {
                @Override
                public void onTapToScrollToTop() {
                    LibraryPageScroller libraryPageScroller = TabNavigationController.this.libraryPageScroller;
                    if (libraryPageScroller != null) {
                        libraryPageScroller.scrollCurrentPageToTop();
                    }
                }
            });
        }
    }
}
