package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * The app configuration's push notification part: where the device registers its push token and
 * topics, and the topics the user can choose.
 */
data class PushNotificationsConfiguration(
    @SerializedName("registration_url")
    val registrationUrl: URL?,
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("topics_description")
    val topicsDescription: String,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
)
