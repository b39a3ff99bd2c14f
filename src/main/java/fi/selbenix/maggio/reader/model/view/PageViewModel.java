/*
 * Pairs a parsed page with its 0-based position in the issue and the issue folder, and resolves
 * the page's relative image and crosswords paths against that folder on each call. Instances are
 * built only within this package, by the issue loader.
 */
package fi.selbenix.maggio.reader.model.view;

import androidx.annotation.Nullable;

import fi.selbenix.maggio.reader.model.Page;

import java.io.File;

/**
 * A page as the reader shows it: the page, its place in the issue and its files on disk.
 */
public final class PageViewModel {
    private final Page page;
    private final int indexInIssue;
    private final File issueDirectory;

    PageViewModel(Page page, int indexInIssue, File issueDirectory) {
        this.page = page;
        this.indexInIssue = indexInIssue;
        this.issueDirectory = issueDirectory;
    }

    public Page getPage() {
        return page;
    }

    /**
     * A 0-based array position, distinct from getPageNumber, which is the number from the
     * metadata.
     */
    public int getIndexInIssue() {
        return indexInIssue;
    }

    public int getPageNumber() {
        return page.getNumber();
    }

    public File getImageFile() {
        return new File(issueDirectory, page.getImagePath());
    }

    /**
     * The page's crosswords file, or null when the page has none.
     */
    @Nullable
    public File getCrosswordsFile() {
        // Returns a new File on every call; the result is null only when the page has no
        // crosswords path.
        return page.getCrosswordsPath() != null ? new File(issueDirectory, page.getCrosswordsPath()) : null;
    }
}
