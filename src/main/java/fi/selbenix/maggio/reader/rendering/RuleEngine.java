/*
 * Holds one nullable issue identifier shared between threads. Both accessors synchronize on the
 * instance, so a reader sees the latest value set, and null means no issue is being read.
 */
package fi.selbenix.maggio.reader.rendering;

import androidx.annotation.Nullable;

/**
 * Keeps which issue is being read; the reader marks it on start and clears it when the reading
 * activity finishes.
 */
public final class RuleEngine {
    @Nullable
    private String currentlyReadingIssue;

    public synchronized void setCurrentlyReadingIssue(@Nullable String issueId) {
        currentlyReadingIssue = issueId;
    }

    @Nullable
    public synchronized String getCurrentlyReadingIssue() {
        return currentlyReadingIssue;
    }
}
