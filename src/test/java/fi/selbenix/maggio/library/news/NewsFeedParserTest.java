/*
 * Checks NewsFeedParser on a fixed feed string of four entries: an article with a child, an ad, an
 * entry with a bad id, and an article with layout "none". It asserts which items are kept, how a
 * missing child publisher id is filled, what raw values keep, the visible items, the section and
 * the content hash. It also checks that input with neither articles nor an asset fails, as does
 * null.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.selbenix.maggio.library.news.banner.NewsBannerAd;
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsFeedParserTest {
    /**
     * ID2 is used both as the first article's child and as a top-level article, and both parse.
     */
    private static final String ID1 = "0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a01";
    private static final String ID2 = "0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a02";
    private static final String AD = "0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a03";

    private static final String FEED = "{\"section\":{\"name\":\"Front\"},\"articles\":["
            + "{\"id\":\"" + ID1 + "\",\"publisher_id\":\"p1\",\"title\":\"One\",\"list_layout_style\":\"big\","
            + "\"content_html_document\":\"<p>x</p>\",\"photos\":[[{\"remote_url\":\"http://h/i.jpg\",\"local_name\":\"i.jpg\"}]],"
            + "\"custom\":5,\"children\":[{\"id\":\"" + ID2 + "\",\"title\":\"Child\",\"list_layout_style\":\"small\"}]},"
            + "{\"list_layout_style\":\"ad\",\"ad_provider\":\"dfp\",\"ad_data\":{\"slot\":\"a\"},\"id\":\"" + AD + "\"},"
            + "{\"id\":\"not-a-uuid\",\"publisher_id\":\"bad\",\"list_layout_style\":\"big\"},"
            + "{\"id\":\"" + ID2 + "\",\"publisher_id\":\"p2\",\"list_layout_style\":\"none\"}"
            + "]}";

    @Test
    public void feedParsesArticlesAdsAndRawValues() throws Exception {
        // The lambda supplies a publisher id for any item lacking one; only the child lacks one
        // here.
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed(FEED, () -> "generated");

        // The item with a bad id is skipped; the ad keeps its data as raw JSON.
        List<NewsItem> items = feed.getItems();
        // Four entries minus the "not-a-uuid" one leaves three.
        assertEquals(3, items.size());
        NewsArticle first = (NewsArticle) items.get(0);
        assertEquals("p1", first.getPublisherId());
        assertEquals(NewsListCellLayoutStyle.BIG, first.getListLayoutStyleType());
        assertEquals("i.jpg", first.getPhotoGalleries().get(0).get(0).getLocalName());
        assertEquals("{\"slot\":\"a\"}", ((NewsBannerAd) items.get(1)).getAdData());
        // The last kept item was the fourth entry but has index 2, so the index counts kept items:
        // 0, 1, 2.
        assertEquals(2, ((NewsArticle) items.get(2)).getOriginalIndex());

        // A child without a publisher id gets one from the generator.
        assertEquals("generated", first.getChildren().get(0).getPublisherId());

        // Raw values keep custom keys and leave out the heavy fields.
        assertEquals(5, ((Number) first.getRawValues().get("custom")).intValue());
        assertFalse(first.getRawValues().containsKey("content_html_document"));
        assertFalse(first.getRawValues().containsKey("photos"));

        // A NONE layout hides the article from the visible items, not from the items.
        assertEquals(2, feed.getVisibleItems().size());
        assertEquals("Front", feed.getSection().getName());
        // The hash is 32 characters long, and adding one trailing space changes it, so it is taken
        // from the raw text, whitespace included.
        assertEquals(32, feed.getContentHash().length());
        assertNotEquals(feed.getContentHash(), NewsFeedParser.INSTANCE.parseNewsFeed(FEED + " ").getContentHash());
    }

    @Test
    public void feedWithoutArticlesOrAssetFails() {
        // A section with no articles and no asset throws, and so does null input.
        assertThrows(Exception.class, () -> NewsFeedParser.INSTANCE.parseNewsFeed("{\"section\":{}}"));
        assertThrows(Exception.class, () -> NewsFeedParser.INSTANCE.parseNewsFeed(null));
        // A feed with only an asset parses, but its items are null.
        assertTrue(feedWithAssetOnly().getItems() == null);
    }

    private NewsFeed feedWithAssetOnly() {
        try {
            NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed("{\"asset\":\"purchase.html\"}");
            assertEquals("purchase.html", feed.getAsset());
            assertNull(feed.getArticles());
            return feed;
        } catch (Exception e) {
            // The checked exception is rethrown as an AssertionError, since the calling test
            // declares no throws.
            throw new AssertionError(e);
        }
    }
}
