/*
 * Declares the callbacks the reader raises while an issue is read. Each callback takes the issue's
 * AnalyticsInfo, and the navigation and rotation callbacks add the orientation as a string.
 * ReaderAnalyticsEventWriter implements it by writing one analytics event per call.
 */
package fi.selbenix.maggio.reader;

import java.util.Date;

/**
 * Told what the user does in the reader.
 */
public interface AnalyticsListener {

    /**
     * The issue an event is about.
     */
    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProduct();

        String getProductName();

        String getProductTag();

        Date getPublishDate();
    }

    void onDidStartReading(AnalyticsInfo info);

    /**
     * pageNumber is the page's number in the issue; source says how the user got there ("swipe",
     * "tap", "open").
     */
    void onNavigatedToPage(AnalyticsInfo info, int pageNumber, String source, String orientation);

    void onNavigatedToThumbnailGrid(AnalyticsInfo info, String source, String orientation);

    /**
     * Carries only the new orientation, not the page shown.
     */
    void onRotated(AnalyticsInfo info, String orientation);

    void onOpenedTOC(AnalyticsInfo info, String orientation);

    void onClosedTOC(AnalyticsInfo info, String orientation);

    void onIssueReadingActivityDestroy(AnalyticsInfo info);
}
