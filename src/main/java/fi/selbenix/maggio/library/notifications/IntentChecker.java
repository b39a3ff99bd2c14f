/*
 * Dispatches an incoming activity intent to whichever opener its extras call for. Each checkIntent
 * call builds a fresh set of openers from the stored activity, providers, config and callbacks,
 * then hands them to ActivityIntentProcessor, which reads the intent. The article and
 * issue-bookmark openers are passed as null when their prerequisites are missing. Construction
 * does no other work, so one instance can handle several intents.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Activity;
import android.content.Intent;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.news.NewsArticleOpener;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class IntentChecker {
    private final Activity activity;
    private final UserProfile userProfile;
    private final AppConfig appConfig;
    private final NewsRemoteArticlePresenter remoteArticlesPresenter;
    private final Function2 openIssue;
    private final Function1 displayIssue;
    private final Function1 showTab;
    private final Function1 openSectionUrl;
    private final NotificationsManager notificationManager;
    private final PushNewsArticleProvider newsArticleProvider;

    /**
     * newsArticleProvider, notificationManager, appConfig and remoteArticlesPresenter are not
     * null-checked. A null newsArticleProvider or appConfig is handled in checkIntent by leaving
     * the matching opener out.
     */
    public IntentChecker(
            Activity activity,
            PushNewsArticleProvider newsArticleProvider,
            UserProfile userProfile,
            NotificationsManager notificationManager,
            AppConfig appConfig,
            Function2 openIssue,
            Function1 displayIssue,
            Function1 showTab,
            Function1 openSectionUrl,
            NewsRemoteArticlePresenter remoteArticlesPresenter) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        Intrinsics.checkNotNullParameter(openIssue, "openIssue");
        Intrinsics.checkNotNullParameter(displayIssue, "displayIssue");
        Intrinsics.checkNotNullParameter(showTab, "showTab");
        Intrinsics.checkNotNullParameter(openSectionUrl, "openSectionUrl");
        this.activity = activity;
        this.newsArticleProvider = newsArticleProvider;
        this.userProfile = userProfile;
        this.notificationManager = notificationManager;
        this.appConfig = appConfig;
        this.openIssue = openIssue;
        this.displayIssue = displayIssue;
        this.showTab = showTab;
        this.openSectionUrl = openSectionUrl;
        this.remoteArticlesPresenter = remoteArticlesPresenter;
    }

    public void checkIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        final IntentArticleOpener articleOpener;
        // Without a news article provider no article opener is built, and null is passed on in its
        // place.
        if (newsArticleProvider != null) {
            articleOpener = new IntentArticleOpener(
                    activity,
                    new NewsArticleOpener(
                            newsArticleProvider,
                            userProfile,
                            activity,
                            remoteArticlesPresenter
                    )
            );
        } else {
            articleOpener = null;
        }

        IntentIssueBookmarkOpener issueBookmarkOpener = null;
        IIssueBookmarkOpener implementation = null;
        // Maggio takes precedence: when both flags are on, the issue opener that uses the
        // openIssue and displayIssue callbacks is chosen. With a null config or neither flag set,
        // no bookmark opener is passed.
        if (appConfig != null && appConfig.isMaggioEnabled()) {
            implementation = new IssueBookmarkOpener(activity, openIssue, displayIssue);
        } else if (appConfig != null && appConfig.isEditionsSdkEnabled()) {
            implementation = new EditionBookmarkOpener();
        }
        if (implementation != null) {
            issueBookmarkOpener = new IntentIssueBookmarkOpener(implementation);
        }

        // The URL, tab and section openers need no prerequisites, so they are created on every
        // call. The processor is used once and then discarded.
        new ActivityIntentProcessor(
                notificationManager,
                articleOpener,
                issueBookmarkOpener,
                new IntentUrlOpener(activity),
                new IntentTabOpener(showTab),
                new IntentSectionUrlOpener(openSectionUrl)
        ).checkForOpenData(intent);
    }
}
