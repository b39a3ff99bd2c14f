/*
 * Publishes the bookmarks provider for the current user through Provider. It publishes an empty
 * Optional unless three things are present: a token refresher, a bookmarks configuration in the
 * user's app config, and a bookmarks URL that parses. When all three exist, it builds a
 * BookmarksProvider from that URL, the networking client, the legacy preferences, the profile and
 * the refresher. It publishes that provider, hands it to the Maggio reader if that instance is
 * already configured, and then refreshes it.
 */
package fi.selbenix.maggio.library.bookmarks;

import android.content.Context;

import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.common.Optional;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.editions.internal.service.MaggioPrivateApi;
import fi.selbenix.maggio.reader.Maggio;

import java.net.MalformedURLException;
import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class BookmarksSetup {
    public static final void configureBookmarks(Context context, UserProfile userProfile, AuthorizationTokenRefresher authorizationTokenRefresher, AppdataNetworking appdataNetworking) {
        URL url;
        BookmarksConfiguration bookmarksConfiguration;
        AppConfig appConfig;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appdataNetworking, "appdataNetworking");
        // Each failure path publishes an empty Optional instead of returning without an update.
        if (authorizationTokenRefresher == null) {
            Provider.INSTANCE.getBookmarksProvider().update(Optional.Companion.empty());
            return;
        }
        // A missing profile or app config is handled the same way as a missing bookmarks section.
        if (userProfile != null && (appConfig = userProfile.getAppConfig()) != null) {
            bookmarksConfiguration = appConfig.bookmarksConfiguration;
        } else {
            bookmarksConfiguration = null;
        }
        if (bookmarksConfiguration == null) {
            Provider.INSTANCE.getBookmarksProvider().update(Optional.Companion.empty());
            return;
        }
        String url2 = bookmarksConfiguration.getUrl();
        try {
            url = new URL(url2);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
        }
        if (url == null) {
            Provider.INSTANCE.getBookmarksProvider().update(Optional.Companion.empty());
            return;
        }
        BookmarksProvider bookmarksProvider = new BookmarksProvider(url, appdataNetworking, AndroidVersionUtils.legacyPreferences(context), userProfile, authorizationTokenRefresher);
        Provider.INSTANCE.getBookmarksProvider().update(new Optional<>(bookmarksProvider));
        // Injection is skipped when the reader is not configured yet; the provider is still
        // published and refreshed.
        if (Maggio.isInstanceConfigured()) {
            Maggio maggio = Maggio.getInstance();
            Intrinsics.checkNotNullExpressionValue(maggio, "getInstance(...)");
            MaggioPrivateApi.injectBookmarksGateway(maggio, bookmarksProvider);
        }
        // Refresh runs last, after the provider has been published and injected.
        bookmarksProvider.refresh();
    }
}
