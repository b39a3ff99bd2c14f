/*
 * Builds the intent that opens LibraryActivity from the intent that started the launch screen. It
 * copies the notification extras for an item ID, browser URL, issue GUID and issue page, and marks
 * the source as NOTIFICATION for each. If the launching intent carries a data URI, it runs the
 * JavaScript parser from the app config on it and turns an Article, SectionFront, SectionFrontUrl
 * or Edition result into extras with the source UNIVERSAL_LINK. A link that cannot be mapped is
 * reported only when its host matches the configured universal links host.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LaunchIntentHandlerKt {
    /**
     * Extra keys shared with the receiving activity; KEY_SOURCE holds an IntentSource value.
     */
    public static final String KEY_SOURCE = "intent-source";
    public static final String KEY_TAB_ID = "tab-id";
    public static final String SECTION_URL_DATA = "section-url-data";

    public static final Intent intentWithExtras(Context context, Intent launchingIntent, AppConfig appConfig, boolean resultFromLoginCallback) {
        NewsConfig newsConfig;
        String universalLinkParserJs;
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, LibraryActivity.class);
        // With a null launching intent only the login flags below can apply, and the result is a
        // bare LibraryActivity intent.
        if (launchingIntent != null) {
            String publisherItemId = launchingIntent.getStringExtra("publisher_item_id");
            if (publisherItemId != null) {
                intent.putExtra("publisher_item_id", publisherItemId);
                intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            String externalBrowserUrl = launchingIntent.getStringExtra("external_browser_url");
            if (externalBrowserUrl != null) {
                intent.putExtra("external_browser_url", externalBrowserUrl);
                intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            String issueGuid = launchingIntent.getStringExtra("issue-guid");
            if (issueGuid != null) {
                intent.putExtra("issue-guid", issueGuid);
                intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            String issuePage = launchingIntent.getStringExtra("issue-page");
            if (issuePage != null) {
                intent.putExtra("issue-page", issuePage);
                intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION);
            }
            Uri data = launchingIntent.getData();
            if (data != null) {
                Log.debug("found universal link " + data);
                UniversalLinkParserResult parsed = null;
                // If there is no config, no news config or no parser script, parsed stays null and
                // the link counts as unhandled.
                if (appConfig != null && (newsConfig = appConfig.newsConfig) != null && (universalLinkParserJs = newsConfig.getUniversalLinkParserJs()) != null) {
                    UniversalLinkParser parser = new UniversalLinkParser(universalLinkParserJs);
                    String uri = data.toString();
                    Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                    parsed = parser.parse(uri);
                    // A new parser is created for each call and invalidated right after its single
                    // parse.
                    parser.invalidate();
                }
                // Any data URI clears the existing task, whether or not the link can be parsed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                boolean handled;
                // A universal-link result replaces the KEY_SOURCE value, so an intent with both an
                // issue-guid extra and an Article link ends up with the source UNIVERSAL_LINK.
                if (parsed instanceof UniversalLinkParserResult.Article) {
                    handled = true;
                    Log.debug("Article ID found: " + ((UniversalLinkParserResult.Article) parsed).getId());
                    intent.putExtra("publisher_item_id", ((UniversalLinkParserResult.Article) parsed).getId());
                    intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                } else if (parsed instanceof UniversalLinkParserResult.SectionFront) {
                    handled = true;
                    intent.putExtra(KEY_TAB_ID, ((UniversalLinkParserResult.SectionFront) parsed).getTabId());
                    intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                } else if (parsed instanceof UniversalLinkParserResult.SectionFrontUrl) {
                    handled = true;
                    intent.putExtra(SECTION_URL_DATA, (Parcelable) parsed);
                    intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                } else {
                    if (parsed instanceof UniversalLinkParserResult.Edition) {
                        UniversalLinkParserResult.Edition edition = (UniversalLinkParserResult.Edition) parsed;
                        intent.putExtra("issue-guid", edition.getId());
                        // The page number is stored as a string, so page 5 becomes "5", matching
                        // the string form of the copied issue-page extra.
                        intent.putExtra("issue-page", String.valueOf(edition.getPage()));
                        intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK);
                        handled = true;
                    } else {
                        handled = false;
                    }
                }
                // An unhandled link on any other host is silently ignored; only links on the app's
                // own universal-links host are logged and sent as error reports.
                if (!handled && Intrinsics.areEqual(data.getHost(), context.getString(R.string.m_universal_links_host))) {
                    Log.warn(new Log.LogMessage() {
                        @Override
                        public final String message() {
                            return "Could not handle universal link URL: " + data;
                        }
                    });
                    RichieErrorReporting richieErrorReporting = RichieErrorReporting.INSTANCE;
                    Pair pair = new Pair("URL", data.toString());
                    richieErrorReporting.sendErrorReport("Could not handle universal link URL", "Context", MapsKt.mapOf(pair));
                }
            }
        }
        // A launch from the login callback also clears the task, even when there is no data URI.
        if (resultFromLoginCallback) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }
}
