/*
 * Names the issue columns a catalog query selects and gives each its position in a result row.
 * index is the enum's ordinal, so the declaration order is the select order, and reordering the
 * entries moves every column's position.
 */
package fi.selbenix.editions.internal.provider

/**
 * Columns of a catalog's issues table, in the order the queries select them; index is the
 * position in a result row.
 */
internal enum class IssueColumn(val dbName: String) {
    UUID("uuid"),
    PUBLISHED_AT("published_at"),
    NAME("name"),
    ISSUE_DESCRIPTION("description"),
    PRODUCT_NAME("product_name"),
    ORGANIZATION_TAG("org_tag"),
    PRODUCT_TAG("product_tag"),
    IS_AVAILABLE_FREE("is_available_free"),
    MASTER_COVER_JSON("master_cover"),
    METADATA_VERSION("metadata_version"),
    PACKAGE_VERSION("package_version");

    /**
     * Qualified by table, as the per-organization query joins issues_ext, which also has a uuid.
     */
    val innerQueryName: String
        get() = "issues.$dbName AS $dbName"

    /**
     * UUID is 0 and PACKAGE_VERSION is 10 of the 11 columns.
     */
    val index: Int
        get() = ordinal

    companion object {
        val orderedCases: List<IssueColumn>
            get() = entries
    }
}

/**
 * Columns of the optional issues_ext table; they follow the IssueColumn columns in a row.
 */
internal enum class IssueExtColumn(val dbName: String) {
    FEATURED_UNTIL("featured_until");

    val innerQueryName: String
        get() = "issues_ext.$dbName AS $dbName"

    /**
     * Counts from 0 within this enum, not from the start of the row.
     */
    val index: Int
        get() = ordinal

    companion object {
        val orderedCases: List<IssueExtColumn>
            get() = entries
    }
}
