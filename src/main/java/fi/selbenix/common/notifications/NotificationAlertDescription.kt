/*
 * Reads the alert fields out of a push's data map. create keeps title and body only when they are
 * non-blank. It copies the action keys that are present, in actionKeys order, into actionExtras
 * and skips those with null values. Through getDataKeys, the companion also reports every key it
 * reads.
 */
package fi.selbenix.common.notifications

/**
 * A push that shows a plain alert: a title and a text, and what tapping it opens (an article, a
 * web page, a tab or a section), each under its push data key.
 */
class NotificationAlertDescription private constructor(
    val title: String?,
    val body: String?,
    /** The keys of what tapping opens, with their values. */
    val actionExtras: Map<String, String>,
) {
    /**
     * Derived from the text of title, body and the extras map, so the same push content always
     * gives the same number. A null title or body adds the text "null".
     */
    val notificationIdentifier: Int
        get() = (title + body + actionExtras).hashCode()

    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"

        private val actionKeys = listOf(
            "publisher_item_id",
            "external_browser_url",
            "tab-id",
            "section-url-data",
        )

        private val dataKeys = listOf(KEY_TITLE, KEY_BODY) + actionKeys

        override fun getDataKeys(): List<String> = dataKeys

        /**
         * Null when the data has neither a title nor a text to show.
         */
        fun create(data: Map<String, String?>): NotificationAlertDescription? {
            val title = data[KEY_TITLE]?.takeIf { it.isNotBlank() }
            val body = data[KEY_BODY]?.takeIf { it.isNotBlank() }
            if (title == null && body == null) {
                return null
            }
            val actions = actionKeys.mapNotNull { key -> data[key]?.let { key to it } }.toMap()
            return NotificationAlertDescription(title, body, actions)
        }
    }
}
