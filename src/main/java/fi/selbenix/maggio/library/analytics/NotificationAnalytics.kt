/*
 * Writes push notification analytics events: a tap, the subscription status with token and topics,
 * and changes to the master switch or a single topic. Each function creates one event, adds its
 * attributes and writes it to LibraryAnalytics at once.
 */
@file:JvmName("NotificationAnalyticsKt")

package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/** The article that a tapped push notification opened, and whether it opened. */
data class PushArticleTapInfo(val articleId: String, val success: Boolean)

/** info is null when the notification opened something other than an article. */
fun userDidTapAPushNotification(info: PushArticleTapInfo?) {
    var event = Event.create("Did tap a push notification")
    /**
     * A null info writes the tap event without ArticleId or ArticleOpened.
     */
    if (info != null) {
        event = event.withAttribute("ArticleId", info.articleId).withAttribute("ArticleOpened", info.success)
    }
    LibraryAnalytics.write(event)
}

fun sendNotificationsSubscriptionStatus(pushToken: String, topics: Array<String>) {
    LibraryAnalytics.write(
        Event.create("Push notifications: subscription status")
            .withAttribute("PushToken", pushToken)
            .withAttribute("Topics", topics.toList())
    )
}

fun onMasterSwitchChange(enabled: Boolean) {
    LibraryAnalytics.write(Event.create("Push notifications: master switch changed").withAttribute("Enabled", enabled))
}

fun onTopicDidChangeSelection(topicIdentifier: String, enabled: Boolean) {
    LibraryAnalytics.write(
        Event.create("Push notifications: topic selection changed")
            .withAttribute("TopicIdentifier", topicIdentifier)
            .withAttribute("Enabled", enabled)
    )
}
