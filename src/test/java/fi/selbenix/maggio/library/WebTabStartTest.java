/*
 * Drives the started app through StartApp commands against one StandInServer that the whole class
 * shares, and checks the URLs that Robolectric's WebView shadow reports as last loaded. The server
 * starts before the first test and stops after the last, so its baseUrl and its token issuer serve
 * every step. StartApp.step takes an activity and command strings and returns the Activity that
 * later steps use. StartApp.runFor is called between checks to let the app work. webView finds the
 * visible page in a view tree so that the test can inspect it.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.selbenix.maggio.library.standalone.R;
import java.util.List;

import standin.LoginPage;
import standin.StandInServer;

/**
 * The web tab from the app's start: the News group's "From the web" tab shows the stand-in's web
 * page, a link in it to a section goes to that section's tab, and after the web login the page is
 * loaded with the reader's token; the settings page's privacy row opens the consent page, whose
 * calls store the choice and close it. Its own sandbox, as the app starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "fi.selbenix.maggio.library.start.uiweb")
public class WebTabStartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.createDefault();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Searches depth first and returns the first WebView whose isShown is true; isShown needs the
     * view and all its ancestors to be visible, so pages in hidden pager items are skipped. It
     * returns null when no such WebView exists.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theWebTabShowsItsPageFollowsAppLinksAndLoadsAgainSignedIn() throws Exception {
        // The calls are nested, so launch runs first, then the scroll to the tab label, then the
        // tap, each on the activity that the previous call returned.
        Activity activity = StartApp.step(StartApp.step(StartApp.launch(60_000), "scroll:From the web"), "tap:From the web");
        WebView page = webView(activity.findViewById(R.id.m_viewpager));
        String url = server.baseUrl() + "web/index.html";
        // Before sign-in the page is loaded at exactly baseUrl plus web/index.html, with no
        // fragment.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // The link that the web login page sends the reader to (LoginPage) signs in; the page is
        // loaded again with the reader's token.
        Activity signedIn = StartApp.step(activity, "link:" + LoginPage.DEFAULT_REDIRECT + "?token="
                + server.tokens.issue("user-reader", List.of("news", "demo")));
        // The token is read from the profile rather than from the issued string, since the page
        // must carry whatever token the app stored.
        UserProfile profile = UserProfile.nonNullInstance(activity);
        // Polls up to 50 times, with runFor(200) between tries, until the last URL's fragment
        // equals "token=" followed by the profile's current token; while the token is still null
        // the text compared is "token=null". If the loop runs out, the assertions below fail.
        for (int i = 0; i < 50 && !("token=" + profile.getDistfreeToken()).equals(Uri.parse(shadowOf(page).getLastLoadedUrl()).getFragment()); i++) {
            StartApp.runFor(200);
        }
        String token = profile.getDistfreeToken();
        assertTrue(token != null);
        // Uri.getFragment gives the decoded part after '#', so the token travels in the fragment
        // and not in the query.
        assertEquals("token=" + token, Uri.parse(shadowOf(page).getLastLoadedUrl()).getFragment());

        // In the library that the login opened, the page has the token from the start, and its
        // link to the sport section is taken by the app, which shows the Sport tab.
        signedIn = StartApp.step(StartApp.step(signedIn, "scroll:From the web"), "tap:From the web");
        // The page is looked up again, because the signed-in library is a different activity with
        // its own view tree.
        page = webView(signedIn.findViewById(R.id.m_viewpager));
        assertEquals("token=" + token, Uri.parse(shadowOf(page).getLastLoadedUrl()).getFragment());
        // shouldOverrideUrlLoading returning true means the app's client took the section link
        // instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.standin.example/section/sport"));
        StartApp.runFor(500);
        // Item 1 of the pager is expected to be the Sport tab after the link is handled.
        assertEquals(1, ((ViewPager) signedIn.findViewById(R.id.m_viewpager)).getCurrentItem());

        // The settings page's privacy row opens the consent page of the asset pack; the page's
        // consent call (through mraid.js, as the start's page: step makes it) stores the choice and
        // its close call dismisses it.
        signedIn.findViewById(R.id.m_appbar_settings_button).performClick();
        StartApp.runFor(500);
        RecyclerView rows = signedIn.findViewById(R.id.settings_recycler_view);
        // Scrolls to the last row so that the privacy row is laid out and the tap step can find
        // it; RecyclerView builds only the rows it shows.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        StartApp.runFor(1000);
        signedIn = StartApp.step(signedIn, "tap:Change privacy choices");
        WebView consentPage = webView(signedIn.findViewById(R.id.m_library_fragment_container));
        // Only the end of the URL is checked, as the consent page comes from the asset pack's
        // folder.
        assertTrue(shadowOf(consentPage).getLastLoadedUrl().endsWith("/app-assets/policy.html"));
        // Both page commands run in one step, consent first and then close.
        signedIn = StartApp.step(signedIn, "page:RichieAndroidJSI=[\"mraid\",\"setConsent\",{\"consent\":{\"iabTcString\":\"\",\"iabUsString\":\"\",\"keys\":[]}}]",
                "page:RichieAndroidJSI=[\"mraid\",\"close\",{}]");
        // The consent sent has an empty keys list, so the "richie" key is not granted.
        assertFalse(Provider.INSTANCE.getPrivacyPolicyConsent().get().hasPrivacyConsentForKey("richie"));
        // After the close call the container holds no shown WebView, so webView returns null.
        assertEquals(null, webView(signedIn.findViewById(R.id.m_library_fragment_container)));
    }
}
