/*
 * Mirrors two stored user-profile values, the external user id and the username, into analytics as
 * external attributes. start opens the legacy preferences, registers a change listener and pushes
 * the current values once. After that, every change to either key goes through
 * PreferenceChangeListener into handlePreferenceChanged, which re-reads both values and pushes
 * them again. A value that is missing or empty removes its attribute instead of setting it.
 */
package fi.selbenix.maggio.library.paywall;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ExternalUserIdAndUsernameAnalytics {
    /**
     * Null until start runs; any update before then reads both values as null and so removes both
     * attributes.
     */
    private static SharedPreferences preferences;
    public static final ExternalUserIdAndUsernameAnalytics INSTANCE = new ExternalUserIdAndUsernameAnalytics();
    /**
     * SharedPreferences keeps registered listeners only weakly, so this static field holds the
     * strong reference that keeps change callbacks coming.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();

    private ExternalUserIdAndUsernameAnalytics() {
    }

    /**
     * A null key, which some platform versions send when preferences are cleared, is ignored here.
     */
    static final void handlePreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) {
            return;
        }
        // The hash cases only narrow the choice; the equals check on the full key decides, and any
        // other key returns without work.
        switch (key.hashCode()) {
            case -1270471998:
                if (!key.equals("fi.selbenix.maggio.library.UserProfile.USERNAME")) {
                    return;
                }
                break;
            case -837369123:
                if (!key.equals("fi.selbenix.maggio.library.UserProfile.externalUserId")) {
                    return;
                }
                break;
            default:
                return;
        }
        // Either key triggers a refresh of both attributes, so the two always reflect the same
        // read of storage.
        INSTANCE.updateExternalUserIdInAnalytics();
    }

    private final void updateExternalUserIdInAnalytics() {
        String externalUserId;
        SharedPreferences sharedPreferences = preferences;
        String username = null;
        if (sharedPreferences != null) {
            externalUserId = sharedPreferences.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null);
        } else {
            externalUserId = null;
        }
        SharedPreferences sharedPreferences2 = preferences;
        if (sharedPreferences2 != null) {
            username = sharedPreferences2.getString("fi.selbenix.maggio.library.UserProfile.USERNAME", null);
        }
        // An empty string counts the same as absent, so a stored "" removes
        // PublisherExternalUserId rather than sending a blank value.
        if (externalUserId == null || externalUserId.length() == 0) {
            LibraryAnalytics.INSTANCE.removeExternalAttribute("PublisherExternalUserId");
        } else {
            LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("PublisherExternalUserId", externalUserId)));
        }
        if (username == null || username.length() == 0) {
            LibraryAnalytics.INSTANCE.removeExternalAttribute("Username");
        } else {
            LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("Username", username)));
        }
    }

    public final void start(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences legacyPreferences = AndroidVersionUtils.legacyPreferences(context);
        legacyPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        preferences = legacyPreferences;
        updateExternalUserIdInAnalytics();
    }
}
