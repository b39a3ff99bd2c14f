package fi.selbenix.maggio.reader.bookmarks;

/**
 * Where the reader keeps the user's page bookmarks.
 */
public interface BookmarksGateway {
}
