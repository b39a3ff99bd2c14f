/*
 * Writes settings-screen analytics events to LibraryAnalytics through static methods, each
 * building one named Event. Only the offline download change carries an attribute, whose value
 * comes from the chosen mode.
 */
package fi.selbenix.maggio.library.ui;


import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsPageAnalyticsHelper {
    private static final String ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS = "NewOfflineDownloadSetting";
    private static final String SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED = "Settings: offline download setting changed";

    public static final void onOfflineDownloadSettingChanged(NewsOfflineDownloadMode newsOfflineDownloadMode) {
        Event eventWithSetting;
        Intrinsics.checkNotNullParameter(newsOfflineDownloadMode, "offlineSetting");
        Event event = Event.Companion.create(SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED);
        // Example: WIFI gives the event "Settings: offline download setting changed" with
        // NewOfflineDownloadSetting set to "wifi".
        switch (newsOfflineDownloadMode) {
            case NEVER:
                eventWithSetting = event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "never");
                break;
            case WIFI:
                eventWithSetting = event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "wifi");
                break;
            case ALWAYS:
                eventWithSetting = event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "always");
                break;
            // Reached only by a mode constant not listed above; it throws instead of writing an
            // event.
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        LibraryAnalytics.INSTANCE.write(eventWithSetting);
    }

    public static final void onPrivacyPolicyConsentButtonTapped() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: privacy policy consent button tapped"));
    }

    public static final void onUserOpenedSettings() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: open"));
    }

    public static final void onUserTouchedLoginButton() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: login"));
    }

    public static final void onUserTouchedLogoutButton() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: logout"));
    }
}
