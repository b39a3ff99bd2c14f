/*
 * Checks that a JSON app config stored in the legacy preferences is parsed by UserProfile into its
 * AppConfig, tabs, special tabs and colors. Each test first clears UserProfile's static instance
 * by reflection and writes the JSON under UserProfile.WHO_AM_I with commit(). Only then does it
 * get the profile through nonNullInstance and call onAppConfigUpdated before reading getAppConfig.
 * Because of that order, the profile that is read is always built after the preferences hold the
 * config.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserProfileAppConfigTest {
    @Test
    public void theStandInConfigAsStoredParsesIntoTheAppConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One profile per process: an earlier test's profile (its own Application) is dropped.
        java.lang.reflect.Field instance = UserProfile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Field.set takes a null target for a static field, so nonNullInstance below has to build
        // a new profile that reads the preferences written here.
        instance.set(null, null);
        // The path is relative, so it resolves against the process working directory, and the file
        // is found only when the tests run from the module folder.
        String json = new String(Files.readAllBytes(new File("stubs/standin/data/v4/appconfig").toPath()), StandardCharsets.UTF_8);
        // Stored under the keys that AppConfigUpdate writes after a 200.
        AndroidVersionUtils.legacyPreferences(app).edit()
                .putString(UserProfile.WHO_AM_I, json)
                .putString(UserProfile.WHO_AM_I_ETAG, "\"e1\"")
                .commit();

        UserProfile profile = UserProfile.nonNullInstance(app);
        profile.onAppConfigUpdated();
        AppConfig config = profile.getAppConfig();

        assertTrue(profile.hasAppConfig());
        assertEquals("\"e1\"", profile.getAppConfigETag());
        assertTrue(config.hasRichieAppId());
        assertEquals("http://127.0.0.1:8765/entitlements", config.entitlementsUrl);
        // The special settings tab leaves the tab list and keeps its title and pinning.
        assertEquals(8, config.tabConfigurations.length);
        assertEquals("Settings", config.specialTabsConfiguration.getSettings().getTitle());
        assertEquals(TabConfiguration.PINNING_RIGHT, config.specialTabsConfiguration.getSettings().getPinning());
        // The expected value is the int that Color.parseColor gives for a six-digit hex string,
        // which has full alpha.
        assertEquals(Color.parseColor("#1E6FD9"), config.colorsConfiguration.getLibraryTintColor().getLight());
        // The dark tab bar color is read through getUIConfiguration, a second path to the parsed
        // colors besides AppConfig.colorsConfiguration.
        assertEquals(Color.parseColor("#202020"),
                profile.getUIConfiguration().getColorsConfiguration().getColorTabBarBackground().getDark());
    }

    @Test
    public void eachNewsTabKeepsItsOwnArticleDisplayWhenASpecialTabComesFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field instance = UserProfile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The settings tab comes first, then Front with no article_display and Sport with
        // show_article_counter set to true.
        String json = "{\"tabs_configuration\": [{\"name\": \"_settings_\", \"title\": \"Settings\"},"
                + " {\"name\": \"Front\", \"news_feed_config\": {\"url\": \"http://127.0.0.1:8765/a.json\"}},"
                + " {\"name\": \"Sport\", \"news_feed_config\": {\"url\": \"http://127.0.0.1:8765/b.json\","
                + " \"article_display\": {\"show_article_counter\": true}}}]}";
        // Only the config is stored here; no ETag is written.
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, json).commit();

        UserProfile profile = UserProfile.nonNullInstance(app);
        profile.onAppConfigUpdated();
        TabConfiguration[] tabs = profile.getAppConfig().tabConfigurations;

        // Front is at index 0 because the "_settings_" entry is taken out of the list, which
        // shifts every later tab down by one.
        assertEquals("Front", tabs[0].name);
        // Front gives false while Sport gives true, so each tab reads its own display settings
        // rather than the ones set on another tab.
        assertEquals(false, tabs[0].newsFeedConfig.getArticlesDisplayConfiguration().getShowArticleCounter());
        assertEquals(true, tabs[1].newsFeedConfig.getArticlesDisplayConfiguration().getShowArticleCounter());
    }
}
