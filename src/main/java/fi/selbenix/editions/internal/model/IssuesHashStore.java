/*
 * Persists one issues hash per feed in SharedPreferences, under the prefix followed by the feed
 * id, and returns null for a feed that has none stored.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

/**
 * The issues_hash of each feed's cached catalog, the base its next diff is asked against.
 */
public final class IssuesHashStore {
    private static final String KEY_FEED_HASH_PREFIX = "IssuesHashStore.hash.";

    private final SharedPreferences preferences;

    public IssuesHashStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String issuesHashForFeedId(String feedId) {
        return preferences.getString(KEY_FEED_HASH_PREFIX + feedId, null);
    }

    /**
     * A null hash removes the stored one, so the next update fetches the whole catalog.
     */
    public void saveIssuesHashForFeedId(String feedId, String issuesHash) {
        SharedPreferences.Editor editor = preferences.edit();
        if (issuesHash == null) {
            editor.remove(KEY_FEED_HASH_PREFIX + feedId);
        } else {
            editor.putString(KEY_FEED_HASH_PREFIX + feedId, issuesHash);
        }
        // commit() writes synchronously, so the hash is stored before the method returns and a
        // read right after sees it.
        editor.commit();
    }
}
