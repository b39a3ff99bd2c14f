/*
 * Turns each reader callback into an analytics event and writes it to the shared
 * AnalyticsEventWriter singleton. All events start from the same builder, which adds the issue
 * attributes; the navigation, rotation and table-of-contents events then add their own attributes.
 * No state is kept between calls, so each Maggio presentation info can own a separate instance.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.AnalyticsEventId;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;

/**
 * The reader's analytics listener: each reader event becomes the editions analytics event of the
 * same meaning, with the issue's attributes, written to AnalyticsEventWriter.
 */
final class ReaderAnalyticsEventWriter implements AnalyticsListener {

    /**
     * Builds the part that every event shares: the event id string and five issue attributes,
     * taken from AnalyticsInfo at call time. The builder is returned unwritten, so callers can add
     * attributes before passing it to write.
     */
    private static Event event(AnalyticsEventId id, AnalyticsInfo info) {
        return Event.create(id.getId())
                .withAttribute("issue_id", info.getIssueID())
                .withAttribute("issue_title", info.getIssueTitle())
                .withAttribute("product", info.getProduct())
                .withAttribute("product_name", info.getProductName())
                .withAttribute("product_tag", info.getProductTag());
    }

    @Override
    public void onDidStartReading(AnalyticsInfo info) {
        // Carries only the issue attributes.
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_BEGIN_READING, info));
    }

    @Override
    public void onNavigatedToPage(AnalyticsInfo info, int pageNumber, String source, String orientation) {
        // The page number goes in as an int, next to how the page was reached and the orientation.
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE, info)
                .withAttribute("page_number", pageNumber)
                .withAttribute("source", source)
                .withAttribute("orientation", orientation));
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String source, String orientation) {
        // The thumbnail grid is reported as the page-grid view event, with its source and
        // orientation but no page number.
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW, info)
                .withAttribute("source", source)
                .withAttribute("orientation", orientation));
    }

    @Override
    public void onRotated(AnalyticsInfo info, String orientation) {
        // Carries only the new orientation, on top of the issue attributes.
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_ROTATE_TO_ORIENTATION, info)
                .withAttribute("orientation", orientation));
    }

    @Override
    public void onOpenedTOC(AnalyticsInfo info, String orientation) {
        // Opening and closing the table of contents are separate event ids, each with the
        // orientation.
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_OPEN_TOC_LIST, info)
                .withAttribute("orientation", orientation));
    }

    @Override
    public void onClosedTOC(AnalyticsInfo info, String orientation) {
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_CLOSE_TOC_LIST, info)
                .withAttribute("orientation", orientation));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
        // Written without extra attributes, like the start-of-reading event.
        AnalyticsEventWriter.INSTANCE.write(event(AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY, info));
    }
}
