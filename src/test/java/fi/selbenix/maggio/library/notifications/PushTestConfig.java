/*
 * Builds the app state the push tests need: a push configuration with three topics, a UserProfile
 * read from the stub app config plus that configuration, and Provider holders filled as at process
 * start. profile stores the config where the profile loads it from, then clears the UserProfile
 * singleton so the next nonNullInstance reads it again. wire empties the holders and fills them
 * with a config provider and a NotificationsManager built over the given profile. profile has to
 * run before wire, because wire takes the profile it returns.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import io.reactivex.subjects.SingleSubject;

/** The stand-in app config with a push configuration, stored as the app stores a downloaded one. */
public final class PushTestConfig {
    private PushTestConfig() {
    }

    /**
     * news and service auto-enable and sport is opt-in; service has only an id and auto_enable,
     * with no name or description.
     */
    public static JSONObject pushConfiguration(String registrationUrl) throws Exception {
        return new JSONObject()
                .put("registration_url", registrationUrl)
                .put("app_id", "maggio-test")
                .put("topics_description", "Choose what to hear about")
                .put("topics", new JSONArray()
                        .put(new JSONObject().put("id", "news").put("name", "News").put("description", "Breaking news").put("auto_enable", true))
                        .put(new JSONObject().put("id", "sport").put("name", "Sport").put("auto_enable", false))
                        .put(new JSONObject().put("id", "service").put("auto_enable", true)));
    }

    /** A fresh UserProfile over the stand-in config plus this push configuration. */
    public static UserProfile profile(Context context, String registrationUrl) throws Exception {
        JSONObject config = new JSONObject(new String(
                Files.readAllBytes(new File("stubs/standin/data/v4/appconfig").toPath()), StandardCharsets.UTF_8));
        // The push block is added to the config read from disk before it is stored.
        config.put("push_notifications_configuration", pushConfiguration(registrationUrl));
        // commit writes synchronously, so the profile built just below reads the new config.
        AndroidVersionUtils.legacyPreferences(context).edit().putString(UserProfile.WHO_AM_I, config.toString()).commit();
        // The profile is a process singleton; each test's application gets its own.
        Field instance = UserProfile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target is null, and setting it to null clears the singleton.
        instance.set(null, null);
        // With the singleton cleared, this builds a new profile from the config just stored.
        return UserProfile.nonNullInstance(context);
    }

    /**
     * The push parts as AppSetup wires them at process start, in fresh Provider holders (a holder
     * keeps its first value for the whole process).
     */
    public static NotificationsManager wire(Context context, UserProfile profile) throws Exception {
        // Each holder is reset before it is set, because a holder keeps its first value for the
        // whole process.
        reset(Provider.INSTANCE.getPushNotificationConfigProvider());
        reset(Provider.INSTANCE.getNotificationsManager());
        Provider.INSTANCE.getPushNotificationConfigProvider().set(new PushNotificationConfigProvider(profile));
        NotificationsManager manager = new NotificationsManager(context, profile);
        Provider.INSTANCE.getNotificationsManager().set(manager);
        return manager;
    }

    /** Gives a Provider holder a fresh, empty value, as before AppSetup has set it. */
    public static void reset(Object holder) throws Exception {
        // One new subject goes into both fields, so the holder's two views share the same pending
        // value.
        SingleSubject<Object> subject = SingleSubject.create();
        for (String name : new String[] {"singleSubject", "single"}) {
            // getDeclaredField throws if either name is absent, which fails the calling test.
            Field field = holder.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(holder, subject);
        }
    }
}
