/*
 * Records two paywall-related analytics events for news articles. Each public method first checks
 * that its object arguments are non-null. It then builds a Single<Event> through a
 * NewsAnalyticsHelperKt builder and hands it to LibraryAnalytics.INSTANCE.write. The two string
 * constants supply the event names.
 */
package fi.selbenix.maggio.library.news.analytics;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.ui.NavigationSource;
import io.reactivex.Single;

import kotlin.jvm.internal.Intrinsics;

public final class PaywallAnalyticsHelperKt {
    public static final String EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed";
    public static final String EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped";

    /**
     * Reports that opening this article used up a metered view. The whole article context is
     * passed unchanged to articleEventWithName under the paymeter name: navigation source,
     * gesture, section, grid index, both article counts and the liked flag.
     */
    public static final void onArticlePaymeterConsumed(NewsArticle article,
                                             NavigationSource navigationSource,
                                             Gesture gesture,
                                             String section,
                                             int gridIndex,
                                             int totalLinearArticles,
                                             int totalGridArticles,
                                             boolean isArticleLikedForReact) {
        Intrinsics.checkNotNullParameter(article, "article");
        Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
        Intrinsics.checkNotNullParameter(gesture, "gesture");
        Intrinsics.checkNotNullParameter(section, "section");
        Single<Event> event = NewsAnalyticsHelperKt.articleEventWithName(EVENT_ARTICLE_PAYMETER_CONSUMED,
                article,
                navigationSource,
                gesture,
                section,
                gridIndex,
                totalLinearArticles,
                totalGridArticles,
                isArticleLikedForReact);
        LibraryAnalytics.INSTANCE.write(event);
    }

    /**
     * Reports a get-access tap. Unlike the paymeter event, it carries only the article's publisher
     * id and content hash, which are attached to a fresh event created with
     * EVENT_ARTICLE_GET_ACCESS_TAPPED.
     */
    public static final void onPaymeterGetAccessTapped(NewsArticle article) {
        Intrinsics.checkNotNullParameter(article, "article");
        Single<Event> event = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(EVENT_ARTICLE_GET_ACCESS_TAPPED),
                article.getPublisherId(),
                article.getContentHash());
        LibraryAnalytics.INSTANCE.write(event);
    }
}
