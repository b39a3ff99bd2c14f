/*
 * Describes one catalog edition and adds read-only aliases over its raw fields; productTag and
 * organizationTag are both derived by splitting issueType at a slash.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * One edition of the catalog. issueType is "organizationTag/productTag", or the bare product tag
 * when both tags are the same, as the catalog reader builds it.
 */
data class Edition(
    val edition: UUID,
    val coverSize: IntSize,
    val title: String,
    val description: String?,
    val activeFrom: Date,
    val freeUntil: Date?,
    val hasFreeDownload: Boolean,
    val issueType: String,
    val publication: String,
    val coverURL: String,
    val metadataVersion: Int,
    val diffVersion: Int,
) {
    val id: UUID
        get() = edition
    val date: Date
        get() = activeFrom
    val featuredUntil: Date?
        get() = freeUntil
    val productName: String
        get() = publication
    /**
     * Takes the text after the last slash, or the whole string when there is none: "org/news"
     * gives "news", and "news" gives "news".
     */
    val productTag: String
        get() = issueType.substringAfterLast('/')
    /**
     * Takes the text before the first slash, or the whole string: "org/news" gives "org", and a
     * bare "news" gives "news".
     */
    val organizationTag: String
        get() = issueType.substringBefore('/')
}
