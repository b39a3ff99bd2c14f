/*
 * Declares how the reader reads and changes page bookmarks, keyed by issue id and page number;
 * changes report their outcome through Callback.
 */
package fi.selbenix.maggio.reader.bookmarks;

/**
 * Where the reader keeps the user's page bookmarks. Callbacks run on the main thread.
 */
public interface BookmarksGateway {

    interface Callback {
        void onResult(boolean success);
    }

    /**
     * Whether the page (by its number in the issue) is bookmarked, as last known.
     */
    boolean isBookmarked(String issueId, int pageNumber);

    void addBookmark(String issueId, int pageNumber, String description, Callback callback);

    void removeBookmark(String issueId, int pageNumber, Callback callback);
}
