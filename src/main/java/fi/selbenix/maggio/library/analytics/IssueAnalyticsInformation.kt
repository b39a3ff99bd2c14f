/*
 * Builds the issue attribute map from either a catalog entry or download ContentValues, with the
 * same six keys in the same order. The private constructor allows no other map. A key missing from
 * the ContentValues reads as null, and the map keeps that null.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.MaggioIssue

/** The attributes that an issue's analytics events carry. */
class IssueAnalyticsInformation private constructor(val attributes: Map<String, Any?>) {
    /**
     * Same keys as fromDownloadValues, so events carry the same attributes whichever source the
     * issue came from.
     */
    constructor(issue: CatalogEntry) : this(
        linkedMapOf(
            "IssueGuid" to issue.guid,
            "IssueName" to issue.name,
            "ProductTag" to issue.productTag,
            "ProductName" to issue.productName,
            "OrganizationTag" to issue.organizationTag,
            "IssueIsFree" to issue.isAvailableFree,
        )
    )

    companion object {
        /** From the values that IssueDownloader reports an issue with. */
        fun fromDownloadValues(values: ContentValues) = IssueAnalyticsInformation(
            linkedMapOf(
                "IssueGuid" to values.getAsString(MaggioIssue.GUID),
                "IssueName" to values.getAsString(MaggioIssue.NAME),
                "ProductTag" to values.getAsString(MaggioIssue.PRODUCT_TAG),
                "ProductName" to values.getAsString(MaggioIssue.PRODUCT_NAME),
                "OrganizationTag" to values.getAsString(MaggioIssue.ORGANIZATION_TAG),
                "IssueIsFree" to values.getAsBoolean(MaggioIssue.IS_AVAILABLE_FREE),
            )
        )
    }
}
