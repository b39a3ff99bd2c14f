/*
 * Stores the values in SharedPreferences and returns null for a list that has none stored. Both
 * setters go through save(), which commits at once, so the merged list's ETag and the feed ETags
 * treat a null value the same way.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

/**
 * ETags of the issue lists: one for the merged issues.json, one per feed id.
 */
public final class IssuesEtagStore {
    private static final String KEY_ETAG = "IssuesEtagStore.etag";
    /**
     * Feed id "a" is stored under "IssuesEtagStore.etag.a", apart from the merged list's key.
     */
    private static final String KEY_FEED_ETAG_PREFIX = "IssuesEtagStore.etag.";

    private final SharedPreferences preferences;

    public IssuesEtagStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getEtag() {
        return preferences.getString(KEY_ETAG, null);
    }

    /**
     * A null etag removes the stored one.
     */
    public void setEtag(String etag) {
        save(KEY_ETAG, etag);
    }

    public String etagForFeedId(String feedId) {
        return preferences.getString(KEY_FEED_ETAG_PREFIX + feedId, null);
    }

    public void saveEtagForFeedId(String feedId, String etag) {
        save(KEY_FEED_ETAG_PREFIX + feedId, etag);
    }

    private void save(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // Written at once: a retry in the same update reads the value back right away.
        editor.commit();
    }
}
