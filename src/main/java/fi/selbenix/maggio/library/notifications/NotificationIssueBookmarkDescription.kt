/*
 * Parses a push payload into body, issue guid and page, and derives a notification id by XOR of
 * the guid and page string hashes; for example, page "5" contributes "5".hashCode() = 53. A
 * payload missing any of the three keys fails the init check, and create catches that, logs it and
 * returns null.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationIssueBookmarkDescription private constructor(map: Map<String, String>) {
    val body: String?
    val issueGuid: String?
    val issuePage: String?

    // region PushNotificationDataHandlerDataKeyProvider
    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        private val dataKeys = listOf(
            KEY_BODY,
            KEY_ISSUE_GUID,
            KEY_ISSUE_PAGE
        )

        override fun getDataKeys(): List<String> {
            return dataKeys
        }

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? {
            return try {
                NotificationIssueBookmarkDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
    }
    // endregion

    val notificationIdentifier
        get() = issueGuid.hashCode() xor issuePage.hashCode()

    /**
     * Only absent keys fail the check; empty strings pass, and check throws IllegalStateException,
     * which create turns into null.
     */
    init {
        body = map[KEY_BODY]
        issueGuid = map[KEY_ISSUE_GUID]
        issuePage = map[KEY_ISSUE_PAGE]
        check(body != null && issueGuid != null && issuePage != null)
    }
}
