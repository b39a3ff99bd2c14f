/*
 * Turns ViewPager page-change callbacks into section-front analytics. onPageScrollStateChanged
 * records the non-idle scroll states, and onPageScrolled tracks swipe direction from the page
 * offset. onPageSelected then reads both to tell a programmatic change, a tab tap and a swipe
 * apart. It reports the screen change to the shared screen tracker and the previous-screen
 * tracker, then writes the open and app-tab events. The state list is shared between the callbacks
 * and is emptied only after a selection that passes the tab and name checks, so each
 * classification sees only the states since the last such selection.
 */
package fi.selbenix.maggio.library.ui;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker;
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder;
import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.event.UIEventHelperKt;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LibraryViewPagerEventWriter implements ViewPager.OnPageChangeListener {
    /**
     * Offset from the last onPageScrolled call; compared with the next offset to tell which way
     * the page is moving.
     */
    private float previousOffset;
    private final TabConfigurationProvider tabConfigurationProvider;
    /**
     * Scroll states since the last handled selection, in arrival order; for a finger swipe this
     * becomes [DRAGGING, SETTLING], that is [1, 2].
     */
    private final List<Integer> stateChangeList = new ArrayList();
    /**
     * Direction of the latest scroll with a nonzero offset; stays NONE until the first such
     * scroll.
     */
    private Gesture swipeType = Gesture.NONE;
    private final ScreenTracker screenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();
    private final PreviousScreenAnalyticsDataTracker previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.INSTANCE.getTracker();

    public LibraryViewPagerEventWriter(TabConfigurationProvider tabConfigurationProvider) {
        Intrinsics.checkNotNullParameter(tabConfigurationProvider, "tabConfigurationProvider");
        this.tabConfigurationProvider = tabConfigurationProvider;
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) {
        // The idle state is never recorded. The list therefore holds only dragging and settling
        // entries, which onPageSelected reads.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            this.stateChangeList.add(state);
        }
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A zero offset means the pager rests on a page, so it gives no direction and leaves
        // swipeType as it was, though previousOffset is still reset to 0 below. Example: offsets
        // 0.2 then 0.5 rise, giving LEFT_SWIPE; 0.5 then 0.3 fall, giving RIGHT_SWIPE.
        if (positionOffset > 0.0f) {
            if (this.previousOffset < positionOffset) {
                this.swipeType = Gesture.LEFT_SWIPE;
            } else {
                this.swipeType = Gesture.RIGHT_SWIPE;
            }
        }
        this.previousOffset = positionOffset;
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageSelected(int position) {
        TabConfiguration[] currentTabConfigurations = this.tabConfigurationProvider.getCurrentTabConfigurations();
        // A null array or a position past its end returns with no event and leaves the state list
        // uncleared.
        if (currentTabConfigurations != null && position < currentTabConfigurations.length) {
            TabConfiguration tabConfiguration = currentTabConfigurations[position];
            String identifier = tabConfiguration.getIdentifier();
            Intrinsics.checkNotNullExpressionValue(identifier, "getIdentifier(...)");
            String name = tabConfiguration.name;
            // Tabs with a null name are skipped entirely, and their recorded states stay in the
            // list for the next selection.
            if (name != null) {
                String analyticsData = tabConfiguration.analyticsData;
                // Example: identifier "news" at position 2 gives the reason
                // "FrontSectionPageSelected@news@2".
                this.screenTracker.currentScreenChanged("FrontSectionPageSelected@" + identifier + "@" + position);
                PreviousScreenAnalyticsDataTracker previousScreenAnalyticsDataTracker = this.previousAnalyticsDataTracker;
                if (previousScreenAnalyticsDataTracker != null) {
                    previousScreenAnalyticsDataTracker.userDidNavigateToScreenWithAnalyticsData(analyticsData);
                }
                PreviousScreenAnalyticsDataTracker previousScreenAnalyticsDataTracker2 = this.previousAnalyticsDataTracker;
                if (previousScreenAnalyticsDataTracker2 != null) {
                    previousScreenAnalyticsDataTracker2.setCurrentSectionFrontAnalyticsData(analyticsData);
                }
                // No scroll state changes: programmatic selection; a single settling state: tab tap; dragging then settling: swipe
                if (this.stateChangeList.isEmpty()) {
                    UIEventHelperKt.onSectionFrontOpen(Gesture.NONE, identifier, name, analyticsData);
                } else if (this.stateChangeList.size() == 1) {
                    // A lone dragging state writes no open event, but onDidNavigateToAppTab below
                    // still fires.
                    if (this.stateChangeList.get(0).intValue() == ViewPager.SCROLL_STATE_SETTLING) {
                        UIEventHelperKt.onSectionFrontOpen(Gesture.TAP, identifier, name, analyticsData);
                    }
                } else if (this.stateChangeList.size() == 2 && this.stateChangeList.get(0).intValue() == ViewPager.SCROLL_STATE_DRAGGING && this.stateChangeList.get(1).intValue() == ViewPager.SCROLL_STATE_SETTLING) {
                    UIEventHelperKt.onSectionFrontOpen(this.swipeType, identifier, name, analyticsData);
                }
                UIEventHelperKt.onDidNavigateToAppTab(identifier);
                // Clearing here means the next selection starts from an empty list, so a selection
                // with no scroll states in between is classed as programmatic.
                this.stateChangeList.clear();
            }
        }
    }
}
