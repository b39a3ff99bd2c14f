/*
 * Routes an incoming activity intent to the first opener that recognises it, in a fixed order:
 * article, issue bookmark, tab, section URL, then external URL. The first match opens its target
 * and ends processing, so an intent that several openers accept is handled once, by the earliest.
 * A match is reported as a push notification tap only when the "intent-source" extra marks it as
 * coming from a notification. When no opener matches, the extras bundle goes to the notifications
 * manager.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import android.os.Build
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.ui.IntentSource

/**
 * Processes an intent and calls the matching opener.
 * Taps on push notifications are reported to analytics.
 */
class ActivityIntentProcessor(
    private val notificationsManager: NotificationsManager?,
    private val intentArticleOpener: IntentArticleOpener?,
    private val intentIssueBookmarkOpener: IntentIssueBookmarkOpener?,
    private val intentUrlOpener: IntentUrlOpener?,
    private val intentTabOpener: IntentTabOpener?,
    private val sectionFrontUrlOpener: IntentSectionUrlOpener?,
) {

    fun checkForOpenData(intent: Intent) {
        // API 33 and up use the typed lookup, and older versions cast the untyped result; a
        // missing or non-IntentSource value gives null, so no tap is reported.
        val intentSource: IntentSource? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("intent-source", IntentSource::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getSerializableExtra("intent-source") as? IntentSource
        }

        intentArticleOpener?.let { articleOpener ->
            if (articleOpener.checkArticleFromIntent(intent)) {
                // Analytics waits for the open result; the tap info carries the article id, or
                // "unknownId", and whether the open succeeded.
                articleOpener.openArticleFromIntent(intent) { success ->
                    val publisherItemId = articleOpener.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                    if (intentSource == IntentSource.NOTIFICATION) {
                        userDidTapAPushNotification(PushArticleTapInfo(publisherItemId, success))
                    }
                }
                // Returns without waiting for the open callback, so no later opener sees this
                // intent.
                return
            }
        }

        intentIssueBookmarkOpener?.let { issueBookmarkOpener ->
            if (issueBookmarkOpener.checkIssueBookmarkFromIntent(intent)) {
                issueBookmarkOpener.openIssueFromIntent(intent)
                if (intentSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
                return
            }
        }

        intentTabOpener?.let { tabOpener ->
            if (tabOpener.checkTabIdFromIntent(intent)) {
                tabOpener.openTabFromIntent(intent)
                if (intentSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
                return
            }
        }

        sectionFrontUrlOpener?.let { urlOpener ->
            if (urlOpener.checkSectionUrlFromIntent(intent)) {
                urlOpener.openSectionUrlFromIntent(intent)
                if (intentSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
                return
            }
        }

        intentUrlOpener?.let { urlOpener ->
            if (urlOpener.intentContainsExternalUrl(intent)) {
                urlOpener.openExternalUrlFromIntent(intent)
                if (intentSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
                return
            }
        }

        // Reached only when no opener accepted the intent; an intent with no extras ends here with
        // nothing done.
        notificationsManager?.let { manager ->
            val bundle = intent.extras ?: return
            manager.processMessage(bundle)
            // Unlike the opener branches, this reports a tap based on the bundle itself, not on
            // the intent-source extra.
            if (manager.checkNotificationFromBundle(bundle)) {
                userDidTapAPushNotification(null)
            }
        }

    }
}
