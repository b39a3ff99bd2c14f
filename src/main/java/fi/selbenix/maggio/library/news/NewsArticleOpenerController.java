/*
 * Builds NewsArticleOpener instances for an Activity from the user profile. The
 * PushNewsArticleProvider is created once, from the filtered tab configurations present at
 * construction, with a null array replaced by an empty one. That same provider is shared by every
 * opener. newArticleOpener reads the app config on each call, so it returns null until a config
 * exists. It adds a remote article presenter only when that config has both a news config and a
 * remote articles config.
 */
package fi.selbenix.maggio.library.news;

import android.app.Activity;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;

import kotlin.jvm.internal.Intrinsics;

public final class NewsArticleOpenerController implements NewsArticleOpenerFactory {
    private final Activity activity;
    private final PushNewsArticleProvider pushNewsArticleProvider;
    private final UserProfile userProfile;

    public NewsArticleOpenerController(Activity activity, UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.activity = activity;
        this.userProfile = userProfile;
        TabConfiguration[] tabConfigurationsFilteredWithTabGroups = userProfile.getTabConfigurationsFilteredWithTabGroups();
        if (tabConfigurationsFilteredWithTabGroups == null) {
            tabConfigurationsFilteredWithTabGroups = new TabConfiguration[0];
        }
        this.pushNewsArticleProvider = new PushNewsArticleProvider(tabConfigurationsFilteredWithTabGroups);
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
    public NewsArticleOpener newArticleOpener() {
        NewsConfig newsConfig;
        RemoteArticlesConfig remoteArticlesConfig;
        if (this.userProfile.getAppConfig() == null) {
            return null;
        }
        AppConfig appConfig = this.userProfile.getAppConfig();
        // The app config is read again here and null-checked at each step; a missing news config
        // or remote articles config gives a null presenter, but the opener is still built.
        NewsRemoteArticlePresenter newsRemoteArticlePresenter = (appConfig == null || (newsConfig = appConfig.newsConfig) == null || (remoteArticlesConfig = newsConfig.getRemoteArticlesConfig()) == null) ? null : new NewsRemoteArticlePresenter(remoteArticlesConfig);
        PushNewsArticleProvider pushNewsArticleProvider = this.pushNewsArticleProvider;
        UserProfile userProfile = this.userProfile;
        return new NewsArticleOpener(pushNewsArticleProvider, userProfile, this.activity, newsRemoteArticlePresenter);
    }
}
