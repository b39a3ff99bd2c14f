/*
 * Merges per-organization SQLite catalog files into one in-memory connection by attaching each
 * file as a schema named after its organization, then answers queries with SQL built over the
 * UNION of their issues tables. open must run first; until then, and after close, the query
 * methods return an empty paginator, null or an empty collection. Each paginator handed out is
 * tracked so that close can invalidate it before the connection goes away. The shared mutex is
 * passed to every paginator. The issues_ext flag set in open decides whether extra columns and a
 * join are selected, and the same flag is given to each EditionDatabaseReader so both sides agree
 * on the column set.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.CatalogDatabaseKt.checkIssuesExtTableExists
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

internal class CatalogDatabase(
    private val organizations: List<String>,
    dbsPath: String,
    private val mutex: Mutex,
) {
    /**
     * Built eagerly from the constructor list, one "<organization>.sqlite3" under dbsPath per
     * organization, whether or not open later attaches that file.
     */
    private val dbs = organizations.associateWith { organization ->
        val file = File(dbsPath, "$organization.sqlite3")
        OrganizationCatalogDatabase(organization, file.absolutePath)
    }

    private var db: SQLiteDatabase? = null
    private var issuesExtTableExists = false
    /**
     * Replaced in open by only the organizations whose ATTACH succeeded; every UNION query
     * iterates this list, so a file that fails to attach drops out of results instead of failing
     * the query.
     */
    private var attachedOrganizations: List<String> = organizations

    private val paginators = ArrayList<PaginatorImpl>()

    /**
     * Formats in GMT, so the XXX offset prints as "Z"; the same instance is used by the readers
     * and for the date filters in editions.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    fun open() {
        // A second open is a no-op while a connection exists.
        if (db != null) return

        val newDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null)
        val attached = ArrayList<String>()
        dbs.forEach { (organization, file) ->
            try {
                newDb.execSQL("ATTACH DATABASE '${ file.path }' AS '$organization';")
                attached += organization
            } catch (exception: Exception) {
                // Skip organizations whose database cannot be attached
            }
        }
        // Set after the attaches so it applies to the finished connection.
        newDb.execSQL("PRAGMA foreign_keys = ON");
        db = newDb
        attachedOrganizations = attached
        // Checked only against organizations that actually attached.
        issuesExtTableExists = checkIssuesExtTableExists(newDb, attached)
    }

    fun close() {
        Assertions.assertMainThread()

        // Invalidated before the handle closes, so no paginator keeps a reference to a closed
        // database.
        paginators.forEach { it.invalidate() }
        paginators.clear()

        db?.close()
        db = null
    }

    /**
     * Outer column names, used when selecting from the wrapped union; the order is base columns
     * then ext columns, mirroring getColumnsForInnerQuery.
     */
    private fun getColumnsForQuery() = buildList {
        addAll(IssueColumn.orderedCases.map { it.dbName })
        if(issuesExtTableExists) {
            addAll(IssueExtColumn.orderedCases.map { it.dbName })
        }
    }.joinToString(",")

    private fun getColumnsForInnerQuery() = buildList {
        addAll(IssueColumn.orderedCases.map { it.innerQueryName })
        if(issuesExtTableExists) {
            addAll(IssueExtColumn.orderedCases.map { it.innerQueryName })
        }
    }.joinToString(",")

    fun getOrganizationDB(organization: String): OrganizationCatalogDatabase? {
        return dbs[organization]
    }

    fun allEditions(limit: Int = 0) : Paginator {
        Assertions.assertMainThread()

        val db = this.db ?: return EmptyPaginator()
        val orderBy = "ORDER BY published_at DESC"
        val query = "${allIssuesQuery()} $orderBy"

        val paginator = PaginatorImpl(
            limit = limit,
            query = query,
            db = db,
            mutex = mutex,
            readEdition = EditionDatabaseReader(
                dateFormat = dateFormat,
                hasExtTables = issuesExtTableExists
            )::readEdition
        )

        paginators += paginator

        return paginator
    }

    /**
     * LEFT JOIN keeps issues that have no issues_ext row, whose ext columns then come back as
     * NULL.
     */
    private fun allIssuesInOrgQuery(organization: String) = """
            SELECT ${ getColumnsForInnerQuery() }
            FROM '$organization'.issues            
            """.trimIndent() +
        if (issuesExtTableExists) """
            LEFT JOIN '$organization'.issues_ext ON '$organization'.issues.uuid = '$organization'.issues_ext.uuid
            """.trimIndent()
        else "" // no issues_ext table, remove the left join

    /**
     * With organizations "a" and "b" this yields the "a" select, " UNION ", then the "b" select;
     * UNION also removes rows duplicated across organizations.
     */
    private fun allIssuesQuery(): String =
        attachedOrganizations.joinToString(separator = " UNION ") { allIssuesInOrgQuery(organization = it) }

    fun edition(id: UUID): Edition? {
        val db = this.db ?: return null

        val tagsTuple = getColumnsForQuery()
        val allIssuesQuery = allIssuesQuery()
        // The UUID is lowercased with Locale.ROOT, so matching compares against the lowercase text
        // form.
        val sqlQuery = "SELECT $tagsTuple FROM ($allIssuesQuery) WHERE uuid = '${id.toString().lowercase(Locale.ROOT)}'"

        var edition: Edition? = null
        var cursor: Cursor? = null

        try {
            cursor = db.rawQuery(sqlQuery, null)

            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                try {
                    edition = EditionDatabaseReader(
                        dateFormat = dateFormat,
                        hasExtTables = issuesExtTableExists
                    ).readEdition(cursor)
                } catch (exception: Exception) {
                    Log.error("Error parsing Edition: ${exception.localizedMessage}")
                }
            }
        } catch (exception: Exception) {
            Log.error("Error getting Edition: ${exception.localizedMessage}")
        }

        // Reached on every path because both failures are caught, so the cursor is always closed
        // if it was opened.
        cursor?.close()

        // Null when no row matched, the row failed to parse, or the query itself failed.
        return edition
    }

    fun editions(filters: List<String>?, startDate: Date?, endDate: Date?, limit: Int?): Paginator {
        Assertions.assertMainThread()

        val db = this.db ?: return EmptyPaginator()
        var query = allIssuesQuery()

        val conditions = ArrayList<String>()
        if (filters != null) {
            // A filter "acme/daily" gives product "daily" and organization "acme"; a filter with
            // no slash uses the same text for both, matching the bare references that products()
            // builds.
            val productTags = filters.map { it.split("/").last() }
            val organizationTags = filters.map { it.split("/").first() }
            val filterString = productTags.zip(organizationTags)
                .map { (product, organization) -> "(product_tag = '${product.replace("'", "''")}' AND org_tag = '${organization.replace("'", "''")}')" }
                .joinToString(" OR ")
            conditions.add("($filterString)")
        }
        if (startDate != null) {
            // datetime() on both sides normalises stored values and the formatted bound before
            // comparing; the start bound is inclusive and the end bound exclusive.
            conditions.add("datetime(published_at) >= datetime('${ dateFormat.format(startDate) }')")
        }
        if (endDate != null) {
            conditions.add("datetime(published_at) < datetime('${ dateFormat.format(endDate) }')")
        }
        if (conditions.isNotEmpty()) {
            // The union is wrapped only when there are conditions; otherwise the ORDER BY is
            // applied to the bare union.
            query = "SELECT ${ getColumnsForQuery() } FROM ($query)  WHERE ${ conditions.joinToString(" AND ") }"
        }
        query = "$query ORDER BY published_at DESC"

        val paginator = PaginatorImpl(
            limit = limit ?: 0,
            query = query,
            db = db,
            mutex = mutex,
            readEdition = EditionDatabaseReader(
                dateFormat = dateFormat,
                hasExtTables = issuesExtTableExists
            )::readEdition
        )

        paginators += paginator

        return paginator
    }

    fun editionCounts(filters: List<String>?): Map<String, Map<String, Int>> {
        val db = this.db ?: return emptyMap()

        // Same "organization/product" parsing as editions, spelled with the column names from
        // IssueColumn.
        val whereClause =
            if (filters != null) {
                val productTags = filters.map { it.split("/").last() }
                val organizationTags = filters.map { it.split("/").first() }
                val filterString = productTags.zip(organizationTags)
                    .map { (product, organization) -> "(${IssueColumn.PRODUCT_TAG.dbName} = '${product.replace("'", "''")}' AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '${organization.replace("'", "''")}')" }
                    .joinToString(" OR ")

                "WHERE $filterString"
            } else {
                ""
            }

        // Groups the filtered union by the year and month strings strftime extracts from the
        // publish time.
        val sqlQuery =
            """
            SELECT 
                strftime('%Y', ${ IssueColumn.PUBLISHED_AT.dbName }) AS year,
                strftime('%m', ${ IssueColumn.PUBLISHED_AT.dbName }) AS month,
                COUNT(*) AS count
            FROM (${allIssuesQuery()})
            $whereClause
            GROUP BY year, month
            ORDER BY year, month;
        """.trimIndent()

        try {
            val counts = LinkedHashMap<String, MutableMap<String, Int>>()

            db.rawQuery(sqlQuery, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val year = cursor.getString(0)
                    val month = cursor.getString(1)
                    val count = cursor.getInt(2)

                    // Rows (Y,"01",3) and (Y,"02",5) become {Y: {"01": 3, "02": 5}}; LinkedHashMap
                    // keeps the ascending order from the ORDER BY.
                    counts.getOrPut(year) { LinkedHashMap() }[month] = count
                }
            }

            return counts
        } catch (exception: Throwable) {
            Log.warn(exception)
            return emptyMap()
        }
    }

    private fun productsQuery(organization: String): String {
        // DISTINCT within each organization; the UNION in products() removes duplicates across
        // organizations.
        return "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"
    }

    fun products(): List<EditionsProduct> {
        val database = db ?: return emptyList()

        val sqlQuery = attachedOrganizations.joinToString(" UNION ") { productsQuery(it) }

        val cursor = database.rawQuery(sqlQuery, null)
        val idColumnIndex = cursor.getColumnIndex("product_tag")
        val nameColumnIndex = cursor.getColumnIndex("product_name")
        val referenceColumnIndex = cursor.getColumnIndex("org_tag")

        val products = ArrayList<EditionsProduct>()
        while (cursor.moveToNext()) {
            try {
                val id = cursor.getString(idColumnIndex)
                val name = cursor.getString(nameColumnIndex)
                val reference = cursor.getString(referenceColumnIndex)
                // Organization "acme" with product "daily" gives "acme/daily", while a product
                // whose tag equals its organization tag gives just "acme"; both forms parse back
                // correctly through the filter splitting in editions.
                val productRef = if (id != reference) {
                    "$reference/$id"
                } else {
                    id
                }
                products.add(EditionsProduct(productRef, name))
            } catch (exception: Exception) {
                // A row that fails to read is logged and skipped, and the remaining rows are still
                // collected.
                Log.error("Error parsing product")
            }
        }

        cursor.close()

        return products
    }

}
