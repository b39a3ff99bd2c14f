/*
 * Holds the app's remote configuration as Gson maps it from snake_case JSON keys through
 * @SerializedName. Most values are endpoint URLs, and all but appContentUrl,
 * appContentCompositions and bookPrefixUrl are nullable, so callers must handle absent entries.
 * Gson fills the fields by reflection rather than through the constructor, so a key missing from
 * the JSON can still leave a non-null property null.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL

/**
 * Three fields are private: the editions template and organisation list are only reachable through
 * hasRequiredEditionsProperties, and the raw billing flag only through sendAudioBillingEvents,
 * which turns null into false.
 */
data class BooksConfig(

    @SerializedName("app_content_url")
    public val appContentUrl: URL,

    @SerializedName("app_content_slim_url")
    public val appContentSlimUrl: URL?,

    @SerializedName("app_content_compositions")
    public val appContentCompositions: List<String>,

    @SerializedName("book_prefix_url")
    public val bookPrefixUrl: URL,

    @SerializedName("book_access_prefix_url")
    public val bookAccessPrefixUrl: URL?,

    @SerializedName("album_prefix_url")
    public val albumPrefixUrl: URL?,

    @SerializedName("album_access_prefix_url")
    public val albumAccessPrefixUrl: URL?,

    @SerializedName("playlist_prefix_url")
    public val playlistPrefixUrl: URL?,

    @SerializedName("podcast_prefix_url")
    public val podcastPrefixUrl: URL?,

    @SerializedName("alert")
    public val alert: AlertDescription?,

    @SerializedName("ratings_prefix_url")
    public val ratingsPrefixUrl: URL?,

    @SerializedName("reading_list_sync_url")
    public val readingListSyncUrl: URL?,

    @SerializedName("reading_position_sync_url")
    public val readingPositionSyncUrl: URL?,

    @SerializedName("read_books_list_sync_url")
    public val readBooksListSyncUrl: URL?,

    @SerializedName("customer_recommendations_url")
    public val customerRecommendationUrl: URL?,

    @SerializedName("product_recommendations_url")
    public val productRecommendationUrl: URL?,

    @SerializedName("playlists_sync_url")
    public val playlistsSyncUrl: URL?,

    @SerializedName("track_metadata_url")
    public val trackMetadataUrl: URL?,

    @SerializedName("composition_prefix_url")
    public val compositionPrefixUrl: URL?,

    @SerializedName("push_notifications_configuration")
    public val pushNotificationConfig: PushNotificationsConfiguration?,

    @SerializedName("entitlements_worker_url")
    public val entitlementsWorkerUrl: URL?,

    @SerializedName("privacy_policy_url")
    public val privacyPolicyUrl: URL?,

    @SerializedName("terms_of_use_url")
    public val termsOfUseUrl: URL?,

    @SerializedName("feedback_url")
    public val feedbackUrl: URL?,

    @SerializedName("web_forgot_password_url")
    public val forgotPasswordUrl: URL?,

    @SerializedName("manage_account_url")
    public val manageAccountUrl: URL?,

    @SerializedName("faq_url")
    public val faqUrl: URL?,

    @SerializedName("emailverify_prefix_url")
    public val emailverifyPrefixUrl: URL?,

    @SerializedName("access_token_verify_url")
    public val accessTokenVerifyUrl: URL?,

    @SerializedName("contact_url")
    public val contactUrl: URL?,

    @SerializedName("analytics_configuration")
    public val analyticsConfig: HttpAnalyticsConfiguration?,

    @SerializedName("remote_reporting")
    public val remoteReporting: Collection<RemoteReporting>?,

    @SerializedName("editions_issue_list_url_template")
    private val editionsIssueListUrlTemplate: String?,

    @SerializedName("editions_orgs")
    private val editionsOrgs: List<String>?,

    @SerializedName("send_audio_billing_events")
    private val _sendAudioBillingEvents: Boolean?,

) : SdkConfig {

    // Missing value means billing events are not sent.
    val sendAudioBillingEvents get() = _sendAudioBillingEvents ?: false

    // True only when both the issue-list URL template and the organisation list were present in
    // the JSON. For example, a template with no "editions_orgs" key gives false, so callers can
    // check this once before using the editions feature.
    val hasRequiredEditionsProperties: Boolean
        get() {
            // Only null is tested, so an empty organisation list or an empty template string still
            // counts as present.
            return editionsIssueListUrlTemplate != null && editionsOrgs != null
        }

}
