/*
 * Reads an issue GUID and a page number from intent extras and opens that page through an
 * IIssueBookmarkOpener. The check method tells whether an intent carries such a bookmark.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class IntentIssueBookmarkOpener {
    private final IIssueBookmarkOpener issueBookmarkOpener;


    public IntentIssueBookmarkOpener(IIssueBookmarkOpener issueBookmarkOpener) {
        Intrinsics.checkNotNullParameter(issueBookmarkOpener, "issueBookmarkOpener");
        this.issueBookmarkOpener = issueBookmarkOpener;
    }


    /**
     * A match needs string values under both keys, even though opening can fall back on a default
     * page.
     */
    public boolean checkIssueBookmarkFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle data = intent.getExtras();

        if (data == null) {
            return false;
        }

        return data.getString("issue-guid") != null
                && data.getString("issue-page") != null;
    }

    public void openIssueFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }
        String issueGuidStr = data.getString("issue-guid");
        if (issueGuidStr == null) {
            return;
        }
        String issuePageStr = data.getString("issue-page");
        // A missing page falls back to 1, and "12" opens page 12. A page that is not a decimal
        // integer makes Integer.parseInt throw NumberFormatException to the caller.
        int issuePage = issuePageStr != null ? Integer.parseInt(issuePageStr) : 1;
        this.issueBookmarkOpener.openIssue(issueGuidStr, issuePage);
    }
}
