/*
 * Static helpers that turn user actions such as article sharing, tab and section navigation,
 * external links, the share sheet and first launch into named analytics events and write them to
 * LibraryAnalytics. Each builds an Event with attributes; when an article or article ids are
 * known, the event is first enriched with article parameters, which yields a Single that is
 * written instead of the plain event. registerFirstLaunchIfNeeded also keeps a flag in shared
 * preferences so its event is sent only while that flag is absent.
 */
package fi.selbenix.maggio.library.event;

import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle;
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class UIEventHelperKt {
    private static final String ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened";
    private static final String ATTRIBUTE_GESTURE = "Gesture";
    private static final String ATTRIBUTE_SECTION = "Section";
    private static final String ATTRIBUTE_SHARING_SERVICE = "SharingService";
    private static final String ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier";
    private static final String DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab";
    private static final String SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped";
    private static final String SHARE_SHEET_OPEN_EVENT = "Share sheet: open";
    private static final String SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article";

    /**
     * With an article the event is enriched asynchronously and the Single is written; with null,
     * the event goes out with only the sharing service.
     */
    public static final void onArticleShared(String sharingService, NewsArticleFeedArticle article) {
        LibraryAnalytics libraryAnalytics;

        Intrinsics.checkNotNullParameter(sharingService, "sharingService");
        Event create = Event.Companion.create(SHARE_SHEET_SHARE_ARTICLE_EVENT);
        Event withAttribute = create.withAttribute("SharingService", sharingService);
        if (article != null) {
            Single event = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(withAttribute, article);

            libraryAnalytics = LibraryAnalytics.INSTANCE;
            libraryAnalytics.write(event);
        } else {
            Event event = withAttribute;

            libraryAnalytics = LibraryAnalytics.INSTANCE;
            libraryAnalytics.write(event);
        }
    }

    /**
     * Tab changes carry no gesture or section, only the tab identifier.
     */
    public static final void onDidNavigateToAppTab(String tabIdentifier) {
        Intrinsics.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        Event create = Event.Companion.create(DID_NAVIGATE_TO_APP_TAB).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier);

        LibraryAnalytics libraryAnalytics = LibraryAnalytics.INSTANCE;
        libraryAnalytics.write(create);
    }

    /**
     * articleId is not checked and may be null; url and publisherId are required.
     */
    public static final void onLinkClickedFromArticle(String url, String publisherId, String articleId) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(publisherId, "publisherId");
        Single event = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(ARTICLE_EXTERNAL_LINK_OPENED).withAttribute("URL", url), publisherId, articleId);

        LibraryAnalytics libraryAnalytics = LibraryAnalytics.INSTANCE;
        libraryAnalytics.write(event);
    }

    /**
     * analyticsData, when given, must be a JSON object; each of its entries is added under a
     * section.analytics_data prefix, so {"slot":"top"} adds section.analytics_data.slot = top.
     * Invalid JSON throws IllegalArgumentException and no event is written.
     */
    public static final void onSectionFrontOpen(Gesture gesture, String tabIdentifier, String sectionName, String analyticsData) {
        LibraryAnalytics libraryAnalytics;

        Intrinsics.checkNotNullParameter(gesture, "gesture");
        Intrinsics.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        Intrinsics.checkNotNullParameter(sectionName, "sectionName");
        Event create = Event.Companion.create("Section front: open");
        Event withAttribute = create.withAttribute(ATTRIBUTE_GESTURE, gesture.getValue()).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier).withAttribute(ATTRIBUTE_SECTION, sectionName);
        if (analyticsData != null) {
            Map map;
            // Jackson's checked parse error passes on unchecked, as from the Kotlin caller.
            try {
                map = (HashMap) new ObjectMapper().readValue(analyticsData, HashMap.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
            // Jackson returns null for the JSON literal null, which adds no extra attributes.
            if (map != null) {
                // Each string key of the section's analytics data becomes its own attribute
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();

                    if (false == key instanceof String) {
                        continue;
                    }
                    // The result is reassigned so the event carrying all added attributes is the
                    // one written below.
                    withAttribute = withAttribute.withAttribute("section.analytics_data." + key, value);
                }
            }
        }
        libraryAnalytics = LibraryAnalytics.INSTANCE;
        libraryAnalytics.write(withAttribute);
    }

    public static final void onSettingsExternalLinkTapped(String url) {
        LibraryAnalytics libraryAnalytics;

        Intrinsics.checkNotNullParameter(url, "url");
        Event create = Event.Companion.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT).withAttribute("URL", url);

        libraryAnalytics = LibraryAnalytics.INSTANCE;
        libraryAnalytics.write(create);
    }

    public static final void onShareSheetOpen(NewsArticleFeedArticle article) {
        LibraryAnalytics libraryAnalytics;

        Intrinsics.checkNotNullParameter(article, "article");
        // article is required here, so the share sheet event always carries article parameters.
        Single event = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(SHARE_SHEET_OPEN_EVENT), article);

        libraryAnalytics = LibraryAnalytics.INSTANCE;
        libraryAnalytics.write(event);
    }

    public static final void registerFirstLaunchIfNeeded(SharedPreferences sharedPreferences) {
        LibraryAnalytics libraryAnalytics;

        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        // The presence of the "First launch" key is the flag; its stored value is never read, so
        // clearing preferences makes the event fire again.
        if (false == sharedPreferences.contains("First launch")) {
            Event create = Event.Companion.create("First launch");

            libraryAnalytics = LibraryAnalytics.INSTANCE;
            // The event is written before the flag is saved, and apply stores the flag
            // asynchronously, so a crash in between can send the event again on the next launch.
            libraryAnalytics.write(create);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("First launch", true);
            editor.apply();
        }
    }
}
