/*
 * Tests the universal-link path with the app config from PushTestConfig.profile; the links here
 * are written for that config's parser script. intentWithExtras turns a VIEW intent into a start
 * intent for LibraryActivity with extras. UniversalLinkOpener maps a link to a
 * UniversalLinkAction, calls the matching callback and reports completion through done. The
 * callbacks append to a list, so their arguments and order can be compared after all links are
 * tried.
 */
package fi.selbenix.maggio.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.notifications.PushTestConfig;
import fi.selbenix.maggio.library.ui.IntentSource;
import fi.selbenix.maggio.library.ui.LaunchIntentHandlerKt;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.NavigationSource;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Links parsed by the app config's script (the stand-in's), as a launch and as a tap in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UniversalLinksTest {
    /**
     * One edition guid used both in the links and in the expected extras.
     */
    private static final String EDITION = "0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the ACTION_VIEW intent that a link launch delivers.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launchLinkBecomesTheExtrasThatLibraryActivityOpens() throws Exception {
        AppConfig config = PushTestConfig.profile(app, "http://127.0.0.1:1/").getAppConfig();
        // The launch starts LibraryActivity in a new, cleared task; getFlags has to equal exactly
        // this combination.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

        Intent article = LaunchIntentHandlerKt.intentWithExtras(app, view("https://news.standin.example/article/a-1"), config, false);
        assertEquals(LibraryActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a-1", article.getStringExtra("publisher_item_id"));
        // Marks the start as coming from a universal link; the unknown link below leaves this
        // extra null.
        assertEquals(IntentSource.UNIVERSAL_LINK, article.getSerializableExtra("intent-source"));
        assertEquals(newTask, article.getFlags());

        Intent edition = LaunchIntentHandlerKt.intentWithExtras(app, view("https://news.standin.example/edition/" + EDITION + "/3"), config, false);
        assertEquals(EDITION, edition.getStringExtra("issue-guid"));
        // The page comes back as the string '3', not as an int.
        assertEquals("3", edition.getStringExtra("issue-page"));

        Intent section = LaunchIntentHandlerKt.intentWithExtras(app, view("https://news.standin.example/section/sports"), config, false);
        assertEquals("sports", section.getStringExtra(LaunchIntentHandlerKt.KEY_TAB_ID));

        // A link the script does not know leaves the start plain.
        Intent other = LaunchIntentHandlerKt.intentWithExtras(app, view("https://elsewhere.example/article/a-1"), config, false);
        // For an unknown link the returned intent has neither the item extra nor the source extra.
        assertNull(other.getStringExtra("publisher_item_id"));
        assertNull(other.getSerializableExtra("intent-source"));
    }

    @Test
    public void openerRoutesPurchaseFlowAndSectionLinksAndLeavesWhatItCannotOpen() throws Exception {
        UserProfile profile = PushTestConfig.profile(app, "http://127.0.0.1:1/");
        AppConfig config = profile.getAppConfig();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> opened = new ArrayList<>();
        // Constructor callbacks in order: issue with page, issue, tab, section URL, sign-in,
        // register, purchase. Each appends one line to opened, so any call outside the expected
        // routes makes the final list comparison fail.
        UniversalLinkOpener opener = new UniversalLinkOpener(
                config.newsConfig.getUniversalLinkParserJs(), activity, null, profile, config,
                (issue, page) -> { opened.add("issue " + issue.getGuid() + "@" + page); return Unit.INSTANCE; },
                issue -> { opened.add("issue " + issue.getGuid()); return Unit.INSTANCE; },
                tab -> { opened.add("tab " + tab); return Unit.INSTANCE; },
                url -> { opened.add("section " + url.urlWithBase(null)); return Unit.INSTANCE; },
                params -> { opened.add("sign-in " + params); return Unit.INSTANCE; },
                params -> { opened.add("register " + params); return Unit.INSTANCE; },
                params -> { opened.add("purchase " + params); return Unit.INSTANCE; },
                null);
        List<Boolean> completions = new ArrayList<>();
        // Appends the flag that each tryToOpenUniversalLink call reports at completion.
        Function1<Boolean, Unit> done = isLink -> { completions.add(isLink); return Unit.INSTANCE; };

        // The paywall callback links carry their query as the params map; a link without a query
        // gives an empty map, shown as {}.
        assertEquals(UniversalLinkAction.SIGN_IN, opener.tryToOpenUniversalLink("maggio-callback://paywall/sign-in?from=article", NavigationSource.UniversalLink.INSTANCE, done));
        assertEquals(UniversalLinkAction.REGISTER_USER, opener.tryToOpenUniversalLink("maggio-callback://paywall/register", NavigationSource.UniversalLink.INSTANCE, done));
        assertEquals(UniversalLinkAction.PURCHASE_FLOW, opener.tryToOpenUniversalLink("maggio-callback://paywall/iap-subscribe?product=monthly", NavigationSource.UniversalLink.INSTANCE, done));
        assertEquals(UniversalLinkAction.SECTION_NAVIGATION, opener.tryToOpenUniversalLink("https://news.standin.example/section/sports", NavigationSource.UniversalLink.INSTANCE, done));
        // A news/feeds path also counts as section navigation, but it opens by URL rather than by
        // tab id, so opened records 'section local?city=Oulu'.
        assertEquals(UniversalLinkAction.SECTION_NAVIGATION, opener.tryToOpenUniversalLink("https://news.standin.example/news/feeds/local?city=Oulu", NavigationSource.UniversalLink.INSTANCE, done));
        // Without a news provider an article is not opened; an edition is, by the editions SDK
        // that the config turns on; other links are not universal links.
        assertEquals(UniversalLinkAction.NOT_HANDLED, opener.tryToOpenUniversalLink("https://news.standin.example/article/a-1", NavigationSource.UniversalLink.INSTANCE, done));
        // EDITION_PRESENTED is returned, yet neither issue callback runs, since opened ends with
        // no issue entry.
        assertEquals(UniversalLinkAction.EDITION_PRESENTED, opener.tryToOpenUniversalLink("https://news.standin.example/edition/" + EDITION, NavigationSource.UniversalLink.INSTANCE, done));
        assertEquals(UniversalLinkAction.NOT_HANDLED, opener.tryToOpenUniversalLink("https://elsewhere.example/", NavigationSource.UniversalLink.INSTANCE, done));
        // Invalidated before the checks; the recorded lists are already complete.
        opener.invalidate();

        // Only five routes reached a callback, in call order; the article, the edition and the
        // unknown link added nothing.
        assertEquals(List.of("sign-in {from=article}", "register {}", "purchase {product=monthly}",
                "tab sports", "section local?city=Oulu"), opened);
        // Eight calls gave eight completions, so done runs once per call, NOT_HANDLED links
        // included.
        assertEquals(8, completions.size());
    }
}
