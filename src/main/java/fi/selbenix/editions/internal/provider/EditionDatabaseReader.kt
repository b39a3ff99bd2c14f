/*
 * Turns one cursor row into an Edition, reading values at the positions IssueColumn gives and,
 * only when ext tables are joined, a featured-until date from the columns after those. Dates use
 * the supplied SimpleDateFormat, and the cover size and URL come from JSON in one column.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.text.SimpleDateFormat
import java.util.UUID
import org.json.JSONObject

internal data class EditionDatabaseReader(
    val dateFormat: SimpleDateFormat,
    val hasExtTables: Boolean,
) {
    fun readEdition(cursor: Cursor): Edition? {
        val guid = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        val publishedDate = dateFormat.parse(cursor.getString(IssueColumn.PUBLISHED_AT.index)) ?: return null
        val name = cursor.getString(IssueColumn.NAME.index)
        val description = cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
        val productName = cursor.getString(IssueColumn.PRODUCT_NAME.index)
        val organizationTag = cursor.getString(IssueColumn.ORGANIZATION_TAG.index)
        val productTag = cursor.getString(IssueColumn.PRODUCT_TAG.index)

        // The flag may be stored as a number or as text: 1 is true at once, while text such as
        // "True" reads as 0 through getInt and then matches "true" after lowercasing.
        val isAvailableFree = if (cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0) {
            true
        } else {
            cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index).lowercase() == "true"
        }

        val masterCoverUrlJson = cursor.getString(IssueColumn.MASTER_COVER_JSON.index)

        // The ext table columns follow the issue table columns in the row.
        val featuredUntil = if (hasExtTables) {
            // Example: if IssueColumn had 12 entries and FEATURED_UNTIL.index were 0, the value
            // would be read from column 12.
            val index = IssueExtColumn.FEATURED_UNTIL.index + IssueColumn.entries.size
            if (cursor.isNull(index)) {
                null
            } else {
                cursor.getString(index)
            }?.let {
                dateFormat.parse(it)
            }
        } else {
            null
        }

        val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
        val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)

        // The cover JSON must hold width, height and url; if one is missing, getInt or getString
        // throws out of readEdition.
        val masterCoverUrlObject = JSONObject(masterCoverUrlJson)
        val width = masterCoverUrlObject.getInt("width")
        val height = masterCoverUrlObject.getInt("height")
        val url = masterCoverUrlObject.getString("url")

        // issueType is "organizationTag/productTag" when the tags differ, such as "org/news", and
        // the product tag alone when they are equal.
        return Edition(
            edition = guid,
            coverSize = IntSize(width, height),
            title = name,
            description = description,
            activeFrom = publishedDate,
            freeUntil = featuredUntil,
            hasFreeDownload = isAvailableFree,
            issueType = if (productTag != organizationTag) "$organizationTag/$productTag" else productTag,
            publication = productName,
            coverURL = url,
            metadataVersion = metadataVersion,
            diffVersion = packageVersion,
        )
    }
}
