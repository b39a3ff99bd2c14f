/*
 * Checks the intent openers that read push data keys from a tapped notification or a launch
 * intent. Each opener has a check method that says whether its extras are present and an open
 * method that passes the read value to a callback. Every intent first goes through delivered, a
 * Parcel round trip, so the extras arrive as an activity would see them, including the Parcelable
 * SectionFrontUrl. The tab, section and issue openers all add to one list, so the assertions
 * follow the order of the open calls. The URL opener instead starts an activity, which the
 * Robolectric shadow records.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import kotlin.Unit;

/** Intents as a tapped notification or a launch intent carry them (extras under the push data keys). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentOpenersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent as the activity receives it: its extras went through a Parcel. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writes the action, data and extras bundle into the parcel.
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is fully read, so the parcel can go back to the pool.
        parcel.recycle();
        // Reading the Parcelable SectionFrontUrl extra from the unparcelled bundle needs a class
        // loader that can see the app's classes.
        copy.setExtrasClassLoader(IntentOpenersTest.class.getClassLoader());
        return copy;
    }

    @Test
    public void tabSectionUrlAndIssueExtrasOpenWhatTheyName() {
        List<Object> opened = new ArrayList<>();

        Intent tab = delivered(new Intent().putExtra("tab-id", "sports"));
        // The callback is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        IntentTabOpener tabOpener = new IntentTabOpener(id -> { opened.add(id); return Unit.INSTANCE; });
        assertTrue(tabOpener.checkTabIdFromIntent(tab));
        tabOpener.openTabFromIntent(tab);

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("city", "Oulu");
        // Stored as a Double, it shows up as page=2.0 in the URL checked below; LinkedHashMap
        // keeps city before page in the query.
        params.put("page", 2.0);
        Intent section = delivered(new Intent().putExtra("section-url-data",
                new UniversalLinkParserResult.SectionFrontUrl("topic/local", params)));
        IntentSectionUrlOpener sectionOpener = new IntentSectionUrlOpener(url -> { opened.add(url); return Unit.INSTANCE; });
        assertTrue(sectionOpener.checkSectionUrlFromIntent(section));
        sectionOpener.openSectionUrlFromIntent(section);

        Intent issue = delivered(new Intent().putExtra("issue-guid", "0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f").putExtra("issue-page", "12"));
        // This callback returns nothing and records guid@page, so the guid and the page are
        // checked together.
        IntentIssueBookmarkOpener issueOpener = new IntentIssueBookmarkOpener((guid, page) -> opened.add(guid + "@" + page));
        assertTrue(issueOpener.checkIssueBookmarkFromIntent(issue));
        issueOpener.openIssueFromIntent(issue);

        // opened holds the three results in call order: the tab id, the SectionFrontUrl object,
        // then guid@page.
        assertEquals("sports", opened.get(0));
        UniversalLinkParserResult.SectionFrontUrl url = (UniversalLinkParserResult.SectionFrontUrl) opened.get(1);
        // urlWithBase appends the path topic/local to the base and adds the params in map order.
        assertEquals("https://news.example/topic/local?city=Oulu&page=2.0", url.urlWithBase("https://news.example/"));
        assertEquals("0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f@12", opened.get(2));
        assertEquals(3, opened.size());
    }

    @Test
    public void issueWithoutPageIsNotAnIssueBookmark() {
        // Only issue-guid is set; the check also needs issue-page, so it answers false.
        Intent issue = delivered(new Intent().putExtra("issue-guid", "0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f"));
        assertFalse(new IntentIssueBookmarkOpener((guid, page) -> { }).checkIssueBookmarkFromIntent(issue));
    }

    @Test
    public void externalUrlOpensOutsideTheApp() {
        Intent intent = delivered(new Intent().putExtra("external_browser_url", "https://example.org/story"));
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentUrlOpener opener = new IntentUrlOpener(activity);
        assertTrue(opener.intentContainsExternalUrl(intent));
        opener.openExternalUrlFromIntent(intent);

        // Pending main-looper work runs before the started activities are read, in case the opener
        // posts the start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the URL from the extra as its data.
        assertEquals(Uri.parse("https://example.org/story"), started.getData());
    }
}
