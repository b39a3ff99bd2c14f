/*
 * Checks the push token's lifecycle against a StandInServer that records push registrations.
 * onNewToken stores the token in legacy preferences and registers it with the topics that
 * auto-enable, and a second token replaces the first. Enabling a topic through
 * PushNotificationSettingsInteractor registers again with the new topic list. Registration runs in
 * the background, so each check waits with pumpUntil on topics, which reads what the server holds
 * for a token.
 */
package fi.selbenix.maggio.library.notifications;

import static fi.selbenix.editions.EditionsTestSupportKt.pumpUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.ads.DefaultAppdataNetworking;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings;
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsInteractor;
import standin.StandInServer;

/**
 * The push token as Firebase hands it over: stored and registered with its topics; a new token
 * is registered in place of the old one, and a topic choice in the settings registers again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port 0 lets the system pick a free port, so the base URL is read from the server after
     * start.
     */
    private final StandInServer server = new StandInServer(0, new File("stubs/standin/data")).withEndpoints();

    @After
    public void tearDown() {
        // Stopped after each test, so the port and its thread are freed even when a check fails.
        server.stop();
    }

    /** The topics the stand-in holds for the token, or null. */
    private String topics(String token) {
        JSONObject registration = server.pushRegistrations.registration(token);
        // The topics are compared as compact JSON text such as ["news","service"], so their order
        // matters.
        return registration == null ? null : registration.optJSONArray("topics").toString();
    }

    @Test
    public void newTokenReplacesTheRegistrationAndATopicChoiceRegistersAgain() throws Exception {
        server.start();
        // The server's push/register endpoint becomes the registration_url of the profile's push
        // configuration.
        UserProfile profile = PushTestConfig.profile(app, server.baseUrl() + "push/register");
        NotificationsManager manager = PushTestConfig.wire(app, profile);
        // As MaggioStandaloneApp configures it.
        NotificationRequestHandler.INSTANCE.configure(new DefaultAppdataNetworking(app));
        MaggioStandalone.INSTANCE.setSdCardMissing();
        MaggioStandalone.INSTANCE.onAppReadyToLaunch();

        RichiePushFirebaseMessagingService service = Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        // The token is already stored when onNewToken returns; only the registration needs waiting
        // for.
        assertEquals("token-1", AndroidVersionUtils.legacyPreferences(app).getString("push_instance_token", null));
        // news and service are the auto_enable topics in PushTestConfig, while sport is not.
        pumpUntil(() -> "[\"news\",\"service\"]".equals(topics("token-1")));

        // A new token is registered and the old one deregistered.
        service.onNewToken("token-2");
        // Both conditions are waited for together: the new token holds the topics and the old one
        // has no registration left.
        pumpUntil(() -> "[\"news\",\"service\"]".equals(topics("token-2")) && topics("token-1") == null);

        new PushNotificationSettingsInteractor(manager, new PushNotificationSettings(profile, profile.getPushNotificationsConfiguration()),
                profile.getPushNotificationsConfiguration()).setTopicEnabled("sport", true);
        // sport is added, and the list follows the configuration's order news, sport, service
        // rather than the order of choice.
        pumpUntil(() -> "[\"news\",\"sport\",\"service\"]".equals(topics("token-2")));
    }
}
