/*
 * Builds a read-only view of one downloaded issue from the JSON metadata file in the issue's
 * folder, all in the static load call, which is the only caller of the private constructor. Pages
 * are parsed first, each wrapped with its position in the pages array and the issue folder.
 * Table-of-contents entries are then matched to those pages by page number, and entries whose page
 * is absent are dropped. Lookups by index, by page object and by number all search that same list.
 * An unreadable file, malformed JSON or an empty page list makes load log a warning and return
 * null rather than throw.
 */
package fi.selbenix.maggio.reader.model.view;

import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A downloaded issue as the reader shows it, read from the metadata.json in its folder: the
 * issue's names, its pages in order and its table of contents. Pages are shown one at a time in
 * either orientation.
 */
public final class IssueViewModel {
    private final String id;
    private final String guid;
    private final String title;
    private final String product;
    private final String productName;
    private final String productTag;
    /**
     * Wrapped unmodifiable by load and kept in the order of the metadata's pages array, so a
     * page's index in this list equals its getIndexInIssue.
     */
    private final List<PageViewModel> pages;
    /**
     * Holds only articles whose page number matched a parsed page, in the order of the metadata's
     * articles array.
     */
    private final List<Article> articles;
    private final File directory;

    private IssueViewModel(String id, String guid, String title, String product, String productName, String productTag,
                           List<PageViewModel> pages, List<Article> articles, File directory) {
        this.id = id;
        this.guid = guid;
        this.title = title;
        this.product = product;
        this.productName = productName;
        this.productTag = productTag;
        this.pages = pages;
        this.articles = articles;
        this.directory = directory;
    }

    /**
     * Reads the issue in directory; null when its metadata is missing or names no pages.
     */
    @Nullable
    public static IssueViewModel load(String id, File directory) {
        // A null result means the file could not be read, and the issue is skipped with a warning.
        String text = Helpers.loadStringFromDisk(new File(directory, "metadata.json"));
        if (text == null) {
            Log.warn("No metadata for issue " + id);
            return null;
        }
        try {
            JSONObject metadata = new JSONObject(text);
            // getJSONArray throws when pages is missing, which lands in the catch below and yields
            // null.
            JSONArray pagesJson = metadata.getJSONArray("pages");
            List<PageViewModel> pages = new ArrayList<>();
            for (int i = 0; i < pagesJson.length(); i++) {
                JSONObject pageJson = pagesJson.getJSONObject(i);
                // A page without a number takes its 1-based position, so the third entry becomes
                // number 3. Numbers are not checked for uniqueness, and lookups by number return
                // the first match.
                int number = pageJson.optInt("number", i + 1);
                String image = pageJson.getString("image");
                Size size;
                // Width and height from the metadata win. Only when either is missing is the image
                // file's header decoded for its pixel size, which costs a file read per page.
                if (pageJson.has("width") && pageJson.has("height")) {
                    size = new Size((float) pageJson.getDouble("width"), (float) pageJson.getDouble("height"));
                } else {
                    IntSize imageSize = BitmapUtils.decodeSizeFromBitmapFile(new File(directory, image).getPath());
                    size = new Size(imageSize.width, imageSize.height);
                }
                // The id falls back to the number as text, so number 5 gives id "5". The
                // crosswords path stays null when its key is absent.
                Page page = new Page(pageJson.optString("id", String.valueOf(number)), number, image, size,
                        pageJson.has("crosswords") ? pageJson.getString("crosswords") : null);
                // i is the array position, not the page number, so it stays 0-based and gapless
                // even when page numbers skip.
                pages.add(new PageViewModel(page, i, directory));
            }
            // An issue with nothing to show is rejected here, so callers never receive an empty
            // page list.
            if (pages.isEmpty()) {
                Log.warn("Issue " + id + " has no pages");
                return null;
            }
            List<Article> articles = new ArrayList<>();
            // articles is optional: the loop condition tests for null, so a missing array leaves
            // the table of contents empty.
            JSONArray articlesJson = metadata.optJSONArray("articles");
            for (int i = 0; articlesJson != null && i < articlesJson.length(); i++) {
                JSONObject articleJson = articlesJson.getJSONObject(i);
                // getInt throws when page is missing or not numeric, which makes the whole issue
                // unreadable. A number that matches no page only drops this entry.
                PageViewModel page = pageWithNumber(pages, articleJson.getInt("page"));
                if (page == null) {
                    continue;
                }
                articles.add(new Article(articleJson.getString("title"), optString(articleJson, "kicker"),
                        optString(articleJson, "description"), optString(articleJson, "author"), page.getPage()));
            }
            // product falls back to product_name, and guid falls back to the folder id passed in.
            // name, product_name and product_tag default to empty strings.
            String productName = metadata.optString("product_name", "");
            return new IssueViewModel(id, metadata.optString("guid", id), metadata.optString("name", ""),
                    metadata.optString("product", productName), productName, metadata.optString("product_tag", ""),
                    Collections.unmodifiableList(pages), Collections.unmodifiableList(articles), directory);
        } catch (JSONException | java.io.IOException e) {
            Log.warn("Unreadable metadata for issue " + id, e);
            return null;
        }
    }

    /**
     * Returns null both for an absent key and for an explicit JSON null, so the table of contents
     * gets no text to show for that label.
     */
    @Nullable
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Linear scan that returns the first page with that number. It serves both the parsing above,
     * before the list is wrapped, and getPageWithNumber.
     */
    @Nullable
    private static PageViewModel pageWithNumber(List<PageViewModel> pages, int number) {
        for (PageViewModel page : pages) {
            if (page.getPageNumber() == number) {
                return page;
            }
        }
        return null;
    }

    public String getID() {
        return id;
    }

    /**
     * The issue's identifier in the catalog, under which the library stores the page to open at.
     */
    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getProduct() {
        return product;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductTag() {
        return productTag;
    }

    public File getDirectory() {
        return directory;
    }

    public List<PageViewModel> getPages() {
        return pages;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * The page at index, or null outside the issue.
     */
    @Nullable
    public PageViewModel getPage(int index) {
        // The range check makes -1 or getPageCount() yield null instead of throwing.
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    /**
     * Matches by reference, not by equality, so only a Page object taken from this issue's own
     * list (such as an article's page) is found.
     */
    @Nullable
    public PageViewModel getPage(Page page) {
        for (PageViewModel pageViewModel : pages) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }
        return null;
    }

    @Nullable
    public PageViewModel getPageWithNumber(int number) {
        return pageWithNumber(pages, number);
    }

    public List<Article> getArticlesForToc() {
        return articles;
    }

    /**
     * Both orientations are always allowed, and usesSpreadLayout always answers false, so one page
     * is shown at a time.
     */
    public boolean supportsPortrait() {
        return true;
    }

    public boolean supportsLandscape() {
        return true;
    }

    public boolean usesSpreadLayout() {
        return false;
    }

    /**
     * The stand-in renderer places no slot ads, so there are no ad flights to drop.
     */
    public void invalidateSlotAdFlights() {
    }
}
