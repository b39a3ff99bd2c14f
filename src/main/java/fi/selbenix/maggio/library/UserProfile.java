/*
 * Keeps one profile per process, built by the first newInstance call from the application context
 * so it does not hold on to an activity. The constructor parses the stored config at once and then
 * subscribes to AppConfigUpdate, whose callback parses the stored JSON again and notifies a copy
 * of the registered listeners. Most getters either read a preference on each call or read a field
 * of the last parsed config, falling back to null, false or a default while no config has parsed.
 * Writes use apply, so later reads in the process see them at once while the disk write happens in
 * the background.
 */
package fi.selbenix.maggio.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.appconfig.ColorGroupDeserializer;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import io.reactivex.subjects.PublishSubject;

/**
 * The user's profile: a process singleton over the legacy preferences. It holds the app config
 * that AppConfigUpdate stores (parsed with Gson, then AppConfigParser), the login, the storage
 * location, the zoom factor, push settings and the last alert shown.
 */
public class UserProfile implements AppConfigUpdate.Listener {

    /** Told after a new app config has been stored and parsed. */
    public interface AppConfigListener {
        void onAppConfigUpdated();
    }

    /**
     * Every key carries this class-name prefix, which keeps these entries apart from other keys
     * stored in the same legacy preferences file.
     */
    private static final String PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    /**
     * Holds the config JSON as stored; parseAppConfig reads it through Gson first and
     * AppConfigParser second.
     */
    public static final String WHO_AM_I = PREFIX + "WHO_AM_I";
    public static final String WHO_AM_I_ETAG = PREFIX + "WHO_AM_I_ETAG";
    public static final String USERNAME = PREFIX + "USERNAME";
    public static final String EXTERNAL_USER_ID = PREFIX + "externalUserId";
    private static final String AUTHORIZATION = PREFIX + "AUTHORIZATION";
    private static final String ZOOM_FACTOR = PREFIX + "ZOOM_FACTOR";
    private static final String STORAGE_LOCATION = PREFIX + "STORAGE_LOCATION";
    private static final String DISTFREE_TOKEN = PREFIX + "DISTFREE_TOKEN";
    private static final String LAST_ALERT_IDENTIFIER = PREFIX + "LAST_ALERT_IDENTIFIER";
    private static final String LAST_ISSUES_JSON_ALERT_IDENTIFIER = PREFIX + "LAST_ISSUES_JSON_ALERT_IDENTIFIER";
    private static final String PUSH_NOTIFICATIONS_ENABLED = PREFIX + "PUSH_NOTIFICATIONS_ENABLED";
    private static final String PUSH_TOPIC_OVERRIDES = PREFIX + "PUSH_TOPIC_OVERRIDES";

    /** Emits the new external user id ("" when it is cleared) whenever it changes. */
    public static final PublishSubject<String> externalUserIdObservable = PublishSubject.create();

    /**
     * Set once under the class lock in newInstance and never cleared, so every later call returns
     * this object whatever context it passes.
     */
    private static UserProfile instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * One instance serves every JSON read and write in this class: the app config, the issues feed
     * alert and the push topic overrides.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ColorGroup.class, new ColorGroupDeserializer())
            .create();
    /**
     * Every read and change of this list locks on the list itself.
     */
    private final List<AppConfigListener> appConfigListeners = new ArrayList<>();
    private final IssuesEtagStore issuesEtagStore;
    private final IssuesHashStore issuesHashStore;
    /**
     * Replaced whole on each update rather than changed in place, so a caller that kept the old
     * reference keeps reading the old config.
     */
    private AppConfig appConfig;
    private InAppPurchaseDescriptions inAppPurchaseDescriptions;

    /** Reads the issues feed's own alert, shown beside the app config's. */
    public final IssuesJsonAlertConfigurationStore issuesJsonAlertConfigurationStore = new IssuesJsonAlertConfigurationStore();

    /**
     * Inner rather than static, because it reads the profile's context, storage location and Gson
     * instance.
     */
    public final class IssuesJsonAlertConfigurationStore {
        public AlertConfiguration getAlertConfiguration() {
            // Looked up on every call with the current storage location; a null path or a path
            // that is not a regular file means no alert.
            File issuesJson = DataStorage.issuesJsonFile(context, storageLocation());
            if (issuesJson == null || !issuesJson.isFile()) {
                return null;
            }
            try {
                JsonObject feed = JsonParser.parseString(
                        new String(Files.readAllBytes(issuesJson.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                // Only the "alert" member is decoded, so a feed without it gives null; a root that
                // is not an object, or any read or parse failure, lands in the catch and also
                // gives null.
                return feed.has("alert") ? gson.fromJson(feed.get("alert"), AlertConfiguration.class) : null;
            } catch (Exception e) {
                Log.warn("issues feed alert unreadable", e);
                return null;
            }
        }
    }

    private UserProfile(Context context) {
        this.context = context;
        this.preferences = AndroidVersionUtils.legacyPreferences(context);
        this.issuesEtagStore = new IssuesEtagStore(preferences);
        this.issuesHashStore = new IssuesHashStore(preferences);
        // Parsed before the subscription below, so the profile holds the stored config from the
        // start and later updates replace it.
        this.appConfig = parseAppConfig();
        // A downloaded config is parsed again when AppConfigUpdate has stored it.
        AppConfigUpdate.INSTANCE.addUpdateListener(this);
    }

    /** The process's profile; null only without a context. */
    public static synchronized UserProfile newInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new UserProfile(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * For callers that cannot go on without a profile: the null that newInstance returns for a
     * null context becomes an IllegalStateException.
     */
    public static UserProfile nonNullInstance(Context context) {
        UserProfile profile = newInstance(context);
        if (profile == null) {
            throw new IllegalStateException("could not create user profile");
        }
        return profile;
    }

    /**
     * Two passes over one string: Gson fills the AppConfig fields, then AppConfigParser receives
     * both the raw JSON and that object. A missing key, a JSON null literal or a RuntimeException
     * in either pass all give null, the same state as before any config was stored.
     */
    private AppConfig parseAppConfig() {
        String json = preferences.getString(WHO_AM_I, null);
        if (json == null) {
            return null;
        }
        try {
            AppConfig config = gson.fromJson(json, AppConfig.class);
            if (config != null) {
                new AppConfigParser(context).parse(json, config);
            }
            return config;
        } catch (RuntimeException e) {
            Log.error("app config unreadable", e);
            return null;
        }
    }

    /** Parses the stored config again and tells the listeners. */
    public void onAppConfigUpdated() {
        // The field is replaced before any listener runs, so listeners see the new config through
        // getAppConfig.
        appConfig = parseAppConfig();
        List<AppConfigListener> listeners;
        synchronized (appConfigListeners) {
            // Listeners run on a copy taken under the lock, so a listener may add or remove
            // listeners during its callback without a ConcurrentModificationException, and no
            // listener runs while the lock is held.
            listeners = new ArrayList<>(appConfigListeners);
        }
        for (AppConfigListener listener : listeners) {
            listener.onAppConfigUpdated();
        }
    }

    public void addAppConfigListener(AppConfigListener listener) {
        synchronized (appConfigListeners) {
            appConfigListeners.add(listener);
        }
    }

    public void removeAppConfigListener(AppConfigListener listener) {
        synchronized (appConfigListeners) {
            appConfigListeners.remove(listener);
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public boolean hasAppConfig() {
        return appConfig != null;
    }

    public String getAppConfigETag() {
        return preferences.getString(WHO_AM_I_ETAG, null);
    }

    /** Forgets the ETags, so that the next config and issues requests download in full. */
    public void clearETags() {
        preferences.edit().remove(WHO_AM_I_ETAG).apply();
        issuesEtagStore.setEtag(null);
    }

    public IssuesEtagStore getIssuesEtagStore() {
        return issuesEtagStore;
    }

    public IssuesHashStore getIssuesHashStore() {
        return issuesHashStore;
    }

    // Configuration derived from the app config

    public UiConfiguration getUIConfiguration() {
        // With no parsed config a fresh AppConfig is used, so callers always get a
        // UiConfiguration, built from that object's field values.
        AppConfig config = appConfig != null ? appConfig : new AppConfig();
        return new UiConfiguration(context, new ColorConfiguration(context.getResources(), config.colorsConfiguration),
                config.appUiConfiguration);
    }

    public TabConfiguration[] getTabConfigurations() {
        return appConfig != null ? appConfig.tabConfigurations : null;
    }

    /** The tabs that some tab group names, or all tabs when the config has no groups. */
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        // Keeps the tabs' own order and adds each at most once because of the break; with tabs a,
        // b, c and groups accepting c and a, the result is a, c, and b is dropped.
        TabConfiguration[] tabs = getTabConfigurations();
        // tabs is null whenever appConfig is, so this check keeps appConfig.tabGroups from being
        // read on a null config.
        if (tabs == null || appConfig.tabGroups == null) {
            return tabs;
        }
        List<TabConfiguration> filtered = new ArrayList<>();
        for (TabConfiguration tab : tabs) {
            for (TabGroupConfig group : appConfig.tabGroups) {
                if (group.hasTabId(tab.getIdentifier())) {
                    filtered.add(tab);
                    break;
                }
            }
        }
        return filtered.toArray(new TabConfiguration[0]);
    }

    public SettingsViewConfiguration getSettingsViewConfiguration() {
        return appConfig != null ? appConfig.settingsViewConfiguration : null;
    }

    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        return appConfig != null ? appConfig.httpAnalyticsConfiguration : null;
    }

    public boolean getPageViewIncludesDuration() {
        return appConfig != null && appConfig.pageViewIncludesDuration;
    }

    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        return appConfig != null ? appConfig.pushNotificationsConfiguration : null;
    }

    public boolean isUserLoginEnabled() {
        return appConfig != null && appConfig.userLoginEnabled;
    }

    public boolean isIapEnabled() {
        return appConfig != null && appConfig.iapEnabled;
    }

    // Login

    public String getAuthorization() {
        return preferences.getString(AUTHORIZATION, null);
    }

    public void setBasicAuthorization(String basicAuthorization) {
        preferences.edit().putString(AUTHORIZATION, basicAuthorization).apply();
    }

    public String getBasicAuthorization() {
        return getAuthorization();
    }

    /**
     * The user name and Basic authorization go in one edit; the external id goes through its
     * setter so subscribers hear "" if an id was stored. DISTFREE_TOKEN is left as is, so
     * isAuthenticated stays true while a token is stored.
     */
    public void clearAuthorization() {
        preferences.edit().remove(AUTHORIZATION).remove(USERNAME).apply();
        setExternalUserId(null);
    }

    /** Signed in with a user name and password (the Basic authorization) or with a token. */
    public boolean isAuthenticated() {
        return getAuthorization() != null || getDistfreeToken() != null;
    }

    public String getUserName() {
        return preferences.getString(USERNAME, null);
    }

    public void setUserName(String userName) {
        preferences.edit().putString(USERNAME, userName).apply();
    }

    public String getExternalUserId() {
        return preferences.getString(EXTERNAL_USER_ID, null);
    }

    public void setExternalUserId(String externalUserId) {
        // The old value is read before the write so only a real change emits: null to "x" emits
        // "x", "x" to null emits "", "x" to "x" emits nothing. Putting null removes the key, as
        // SharedPreferences treats a null string.
        String old = getExternalUserId();
        preferences.edit().putString(EXTERNAL_USER_ID, externalUserId).apply();
        if (old == null ? externalUserId != null : !old.equals(externalUserId)) {
            externalUserIdObservable.onNext(externalUserId != null ? externalUserId : "");
        }
    }

    public String getDistfreeToken() {
        return preferences.getString(DISTFREE_TOKEN, null);
    }

    public void setDistfreeToken(String token) {
        preferences.edit().putString(DISTFREE_TOKEN, token).apply();
    }

    public InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
        return inAppPurchaseDescriptions;
    }

    public void setInAppPurchaseDescriptions(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
        this.inAppPurchaseDescriptions = inAppPurchaseDescriptions;
    }

    // Device settings

    public StorageOption storageLocation() {
        // Stored as the enum constant's name; a missing key or a name that matches no constant
        // both give INTERNAL instead of an exception.
        String name = preferences.getString(STORAGE_LOCATION, StorageOption.INTERNAL.name());
        try {
            return StorageOption.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StorageOption.INTERNAL;
        }
    }

    public void setStorageLocation(StorageOption storageLocation) {
        preferences.edit().putString(STORAGE_LOCATION, storageLocation.name()).apply();
    }

    public float getZoomFactor() {
        // Stays 1.0 until setZoomFactor stores a value.
        return preferences.getFloat(ZOOM_FACTOR, 1.0f);
    }

    public void setZoomFactor(float zoomFactor) {
        preferences.edit().putFloat(ZOOM_FACTOR, zoomFactor).apply();
    }

    public boolean areUserVisiblePushNotificationsEnabled() {
        // Defaults to true, so notifications count as on until the user turns them off.
        return preferences.getBoolean(PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(PUSH_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /** The topics that the user switched on or off, by topic id. */
    public Map<String, Boolean> pushTopicEnableOverrides() {
        // Stored as one JSON object of topic id to flag; a missing key or a JSON null gives a new
        // empty HashMap, so callers never receive null.
        String json = preferences.getString(PUSH_TOPIC_OVERRIDES, null);
        Map<String, Boolean> overrides = json == null ? null
                : gson.fromJson(json, new TypeToken<Map<String, Boolean>>() {}.getType());
        return overrides != null ? overrides : new HashMap<>();
    }

    public void setPushTopicEnableOverrides(Map<String, Boolean> overrides) {
        // Replaces the whole stored map, so changing one topic means writing the full map back.
        preferences.edit().putString(PUSH_TOPIC_OVERRIDES, gson.toJson(overrides)).apply();
    }

    // Alerts already shown

    public String getLastAlertIdentifier() {
        // Kept under a different key from the issues feed alert's identifier, so recording one
        // never overwrites the other.
        return preferences.getString(LAST_ALERT_IDENTIFIER, null);
    }

    public void setLastAlertIdentifier(String identifier) {
        preferences.edit().putString(LAST_ALERT_IDENTIFIER, identifier).apply();
    }

    public void removeLastAlertIdentifier() {
        preferences.edit().remove(LAST_ALERT_IDENTIFIER).apply();
    }

    public String getLastIssuesJsonAlertIdentifier() {
        return preferences.getString(LAST_ISSUES_JSON_ALERT_IDENTIFIER, null);
    }

    public void setLastIssuesJsonAlertIdentifier(String identifier) {
        preferences.edit().putString(LAST_ISSUES_JSON_ALERT_IDENTIFIER, identifier).apply();
    }

    public void removeLastIssuesJsonAlertIdentifier() {
        preferences.edit().remove(LAST_ISSUES_JSON_ALERT_IDENTIFIER).apply();
    }
}
