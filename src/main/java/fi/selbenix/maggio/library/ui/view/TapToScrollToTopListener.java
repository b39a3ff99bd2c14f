/*
 * One callback without arguments; the receiver decides which page to scroll.
 */
package fi.selbenix.maggio.library.ui.view;

/**
 * Told when the user taps the selected tab, the logo or the title: the current page scrolls to the top.
 */
public interface TapToScrollToTopListener {
    void onTapToScrollToTop();
}
