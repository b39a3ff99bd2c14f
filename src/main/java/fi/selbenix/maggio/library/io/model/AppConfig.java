/*
 * A plain Gson target: public fields are mapped by their JSON keys. The no-argument constructor
 * leaves any key absent from the JSON at its default, false for boolean and null for objects,
 * arrays and boxed Boolean. Gson skips the transient fields entirely, and they stay unset until
 * the parser fills them. The few methods only read these fields, answering questions about consent
 * and tabs from them and resolving a group's tabs for TabGroupConfigProvider.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyPrompt;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.editions.internal.provider.RawJsonAdapter;

/**
 * The app configuration ("who am I") that the distribution service serves. Gson fills the
 * annotated fields from the JSON; AppConfigParser then fills the transient ones (colours, UI,
 * news, tabs, bars) from the same JSON.
 */
public class AppConfig implements TabGroupConfigProvider {

    /** The bookshelf list API ("bookshelf_list"): its base URL and list ids by name. */
    public static class BookshelfListConfig {
        /**
         * Static, so Gson can create it without an enclosing AppConfig; both fields stay null when
         * their keys are missing.
         */
        @SerializedName("base_url") public String baseUrl;
        @SerializedName("list_ids") public Map<String, String> listIds;

        public String getBaseUrl() {
            return baseUrl;
        }

        public Map<String, String> getListIds() {
            return listIds;
        }
    }

    // Switches and identities
    @SerializedName("richie_app_id") public String richieAppId;
    /**
     * Primitive booleans read false when the key is absent, so each switch is off unless the JSON
     * turns it on.
     */
    @SerializedName("editions_sdk_enabled") public boolean editionsSdkEnabled;
    @SerializedName("maggio_enabled") public boolean maggioEnabled;
    @SerializedName("user_login_enabled") public boolean userLoginEnabled;
    @SerializedName("iap_enabled") public boolean iapEnabled;
    @SerializedName("user_zoom_adjust_enabled") public boolean userZoomAdjustEnabled;
    @SerializedName("force_foreground_restart_identifier") public String forceForegroundRestartIdentifier;

    // Services
    @SerializedName("server_name") public String serverName;
    /**
     * Strings are taken as served; nothing here checks that they form valid URLs.
     */
    @SerializedName("entitlements_url") public String entitlementsUrl;
    @SerializedName("entitlements_method") public String entitlementsMethod;
    @SerializedName("authentication_url") public String authenticationUrl;
    @SerializedName("asset_pack_manifest_url") public String assetPackManifestUrl;
    @SerializedName("analytics_configuration") public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    @SerializedName("page_view_includes_duration") public boolean pageViewIncludesDuration;
    @SerializedName("push_notifications_configuration") public PushNotificationsConfiguration pushNotificationsConfiguration;
    /**
     * remoteReporting is null, not an empty list, when remote_reporting is missing.
     */
    @SerializedName("remote_reporting") public List<RemoteReporting> remoteReporting;
    @SerializedName("bookshelf_list") public BookshelfListConfig bookshelfListConfig;
    @SerializedName("bookmarks_configuration") public BookmarksConfiguration bookmarksConfiguration;

    // Editions
    @SerializedName("editions_issue_list_url") public String editionsIssueListUrl;
    @SerializedName("editions_issue_list_url_template") public String editionsIssueListUrlTemplate;
    @SerializedName("editions_issue_metadata_url") public String editionsIssueMetadataUrl;
    @SerializedName("editions_orgs") public String[] editionsOrgs;
    /**
     * Boxed, so a missing key gives null, which callers can tell apart from an explicit false; the
     * same holds for hideHeaderOnScroll.
     */
    @SerializedName("editions_enable_crosswords") public Boolean enableCrosswords;
    @SerializedName("epaper_ad_placement_mode") public EpaperAdPlacementMode epaperAdPlacementMode;
    @SerializedName("iv") public String iv;
    @SerializedName("key") public String key;
    @SerializedName("library_editions_display_config") public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;

    // Paywall, privacy, prompts
    @SerializedName("paywall_configuration") public PaywallConfiguration paywallConfiguration;
    @SerializedName("privacy_policy_configuration") public PrivacyPolicyConfiguration privacyPolicyConfiguration;
    /**
     * Read through RawJsonAdapter instead of Gson's default mapping; the transient
     * externalCmpConfig below is filled separately.
     */
    @SerializedName("external_cmp") @JsonAdapter(RawJsonAdapter.class) public String externalCmpConfigJson;
    /**
     * Arrays such as this one are null, not empty, when their key is absent.
     */
    @SerializedName("show_on_launch") public ShowOnLaunchConfiguration[] showOnLaunchConfigurations;
    @SerializedName("review_prompt") public ReviewPromptConfig reviewPromptConfig;
    @SerializedName("in_app_update") public InAppUpdateConfig inAppUpdateConfig;
    @SerializedName("news_cache") public NewsCacheConfig newsCacheConfig;
    @SerializedName("alert") public AlertConfiguration alertConfiguration;
    @SerializedName("login_view") public LoginViewConfiguration loginViewConfiguration;
    @SerializedName("settings_view") public SettingsViewConfiguration settingsViewConfiguration;
    @SerializedName("sign_in_title") public String signInTitle;

    // Layout of the library
    @SerializedName("tabs_configuration") public TabConfiguration[] tabConfigurations;
    /**
     * Tab groups hold tab identifiers only; getTabsForGroup resolves them against
     * tabConfigurations.
     */
    @SerializedName("tab_groups") public TabGroupConfig[] tabGroups;
    @SerializedName("navigation_mode") public NavigationMode navigationMode;
    @SerializedName("app_logo_position") public AppLogoPosition appLogoPosition;
    @SerializedName("hide_header_on_scroll") public Boolean hideHeaderOnScroll;
    @SerializedName("books_config") public BooksConfig booksConfig;
    @SerializedName("product_access_group_display") public ProductAccessGroupDisplay productAccessGroupDisplay;

    // Filled by AppConfigParser
    public transient AppColorConfiguration colorsConfiguration;
    public transient AppUiConfiguration appUiConfiguration;
    public transient NewsConfig newsConfig;
    public transient SpecialTabsConfiguration specialTabsConfiguration;
    public transient CmpConfig externalCmpConfig;
    public transient TopBarConfig topBarConfig;
    public transient BottomTabBarConfiguration bottomTabBarConfiguration;
    public transient MiniplayerConfig miniplayerConfig;
    /**
     * hasBooksConfig is a separate flag and is not derived here from booksConfig.
     */
    public transient boolean hasBooksConfig;

    /**
     * Both null and the empty string count as absent; a value made only of spaces counts as
     * present.
     */
    public boolean hasRichieAppId() {
        return richieAppId != null && !richieAppId.isEmpty();
    }

    /**
     * Plain accessors over the public fields; both routes read the same value.
     */
    public boolean isEditionsSdkEnabled() {
        return editionsSdkEnabled;
    }

    public boolean isMaggioEnabled() {
        return maggioEnabled;
    }

    public boolean isUserZoomAdjustEnabled() {
        return userZoomAdjustEnabled;
    }

    public String getEditionsIssueMetadataUrl() {
        return editionsIssueMetadataUrl;
    }

    /**
     * The settings page's consent row: the privacy policy prompt's titles, else the external
     * CMP's, in the order that createPrivacyPolicyConsent picks the consent.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        // Once privacyPolicyConfiguration exists, the external CMP is never consulted: a policy
        // without a prompt gives null even when a CMP config is present.
        if (privacyPolicyConfiguration != null) {
            PrivacyPolicyPrompt prompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt();
            return prompt != null ? prompt.getConsentUIConfig() : null;
        }
        // externalCmpConfig is transient, so before the parser has run this returns null.
        return externalCmpConfig != null ? externalCmpConfig.getUiConfig() : null;
    }

    /** True when a tab shows issues: it names products or an organisation. */
    public boolean containsIssues() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tab : tabConfigurations) {
            // Presence is what counts: a non-null tag field matches even if its value is empty,
            // and the first matching tab ends the search.
            if (tab.productTag != null || tab.productTags != null || tab.mainProductTags != null
                    || tab.organizationTag != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<TabConfiguration> getTabsForGroup(TabGroupConfig tabGroup) {
        // A new list on each call; it is empty when either the configured tabs or the group's ids
        // are missing.
        List<TabConfiguration> tabs = new ArrayList<>();
        if (tabConfigurations == null || tabGroup.getTabs() == null) {
            return tabs;
        }
        // Order follows the group's ids, not the configuration: group ids [b, a] over tabs a, b
        // give [b, a]. Unknown ids add nothing, and an id matching several tabs adds each of them.
        for (String tabId : tabGroup.getTabs()) {
            for (TabConfiguration tab : tabConfigurations) {
                if (tabId.equals(tab.getIdentifier())) {
                    tabs.add(tab);
                }
            }
        }
        return tabs;
    }
}
