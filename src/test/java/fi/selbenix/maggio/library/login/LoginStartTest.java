/*
 * Runs the whole app start against a StandInServer shared by the class, whose recorded requests
 * show which bearer token each entitlements call carried. The test follows the sign-in link, then
 * simulates the process leaving and re-entering the foreground through ProcessLifecycleOwner's
 * registry. It then signs out from settings and signs in again through the sign-in page, using
 * waitFor on the profile's token after each step. The order matters, because each stage starts
 * from the login state the previous one left.
 */
package fi.selbenix.maggio.library.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StartApp;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.Jwt;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

/**
 * Signing in from the started app: the web login page's link brings the reader's token, with
 * which the entitlements are fetched; they are fetched again when the app comes back to the
 * foreground, and signing out on the settings page clears the login and the entitlements.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "fi.selbenix.maggio.library.start.commerce")
public class LoginStartTest {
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

    /** The bearer tokens of the entitlements requests so far, in order. */
    private static List<String> entitlementsRequests() {
        // Reads the server's full request record on each call, so callers see every entitlements
        // request made so far, including those from earlier in the test.
        return server.requests().stream().filter(r -> r.path.equals("/entitlements")).map(StandInServer.Recorded::bearerToken).collect(Collectors.toList());
    }

    private static void waitFor(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Lets the app run 100 ms at a time, for up to 15 s.
            StartApp.runFor(100);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    @Test
    public void webLoginFetchesTheEntitlementsAgainOnForegroundingUntilSignOut() throws Exception {
        Activity activity = StartApp.launch(60_000);
        // Nothing is fetched before sign-in.
        assertEquals(List.of(), entitlementsRequests());
        UserProfile profile = UserProfile.nonNullInstance(activity);

        // The link the web login page hands the app once the reader has signed in there.
        String login = server.tokens.issue("user-reader", List.of("news", "demo"));
        activity = StartApp.step(activity, "link:maggiolibrary://login?token=" + login);
        // Done when the only entitlements request used the login token and the profile then holds
        // a different token, the one that call returned.
        waitFor("entitlements with the login's token", () -> entitlementsRequests().equals(List.of(login))
                && profile.getDistfreeToken() != null && !profile.getDistfreeToken().equals(login));
        assertEquals(LibraryActivity.class, activity.getClass());
        // The entitlements are read from the stored token's claims, not from the login token.
        assertEquals(List.of("demo", "news"), new Jwt(profile.getDistfreeToken()).getEntitlements());

        // The process goes to the background and back, as ProcessLifecycleOwner reports it.
        String token = profile.getDistfreeToken();
        // The cast reaches the registry behind the process lifecycle, so events can be sent by
        // hand; ON_STOP then ON_RESUME counts as a return to the foreground.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        waitFor("entitlements on foregrounding", () -> entitlementsRequests().size() == 2);
        // The refresh sends the token stored after sign-in.
        assertEquals(token, entitlementsRequests().get(1));

        activity.findViewById(R.id.m_appbar_settings_button).performClick();
        StartApp.runFor(500);
        String signedIn = StartApp.screen(activity);
        // The settings page must offer Sign out; the screen dump is the failure message.
        assertTrue(signedIn, signedIn.contains("\"Sign out\""));
        activity = StartApp.step(activity, "tap:Sign out");
        waitFor("signed out", () -> profile.getDistfreeToken() == null);
        assertTrue(!profile.isAuthenticated());
        // Signing out also empties the provider's current entitlements.
        assertEquals(List.of(), Provider.INSTANCE.getEntitlementsProvider().get().getCurrentEntitlements());

        // The asset pack's sign-in page, from the settings page opened again, signs in through its
        // script (the stand-in's login/token, then did_sign_in).
        StartApp.step(activity, "tap:#settings_close_button", "tap:#m_appbar_settings_button", "tap:Sign in", "pagesignin:reader:reader");
        waitFor("signed in on the page", profile::isAuthenticated);
        // The page signs in as reader, so the stored token must name user-reader as its subject.
        assertEquals("user-reader", new Jwt(profile.getDistfreeToken()).getSub());
    }
}
