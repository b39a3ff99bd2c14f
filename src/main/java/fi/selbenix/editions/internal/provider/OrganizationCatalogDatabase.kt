/*
 * Wraps one organization's SQLite catalog database, reads its meta table and applies SQL diffs to
 * it. The public methods open the database through open and close it again through close, and
 * metadataWithDBOpen only works between those two calls. applyDiff first checks the diff's JSON
 * header against the stored issues hash. It then runs every statement in one transaction, which is
 * rolled back if any statement throws. Failures are sent to RichieErrorReporting and returned as
 * false rather than thrown.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import org.json.JSONObject

class OrganizationCatalogDatabase(val organization: String, path: String) {
    val path:String
    /**
     * Null while closed or when opening failed; open and close are the only places that set it.
     */
    private var db: SQLiteDatabase? = null

    /** @suppress
     */
    fun applyDiff(sql: String): Boolean {
        open()
        // An empty diff counts as a successful no-op.
        if (TextUtils.isEmpty(sql)) {
            return true
        }
        var success = true
        val lines = sql.split("\n")
        // Only the first line is validated as the header; it begins with "--", so the statement
        // loop below skips it.
        if (!validateDiffPreconditions(lines.firstOrNull()?.trim())) {
            return false
        }
        val db = db
        if (db != null) {
            // All statements share one transaction: if any statement throws,
            // setTransactionSuccessful is never reached, and endTransaction rolls every change
            // back.
            db.beginTransaction()
            try {
                for (line in lines) {
                    val statement = line.trim()
                    // Blank lines and "--" comment lines are ignored. Any other statement goes
                    // through rawQuery, and its cursor is stepped once and then closed.
                    if (statement.startsWith("INSERT") || statement.startsWith("UPDATE") || statement.startsWith("DELETE")) {
                        // Data-changing statements return no rows, so they run through execSQL.
                        db.execSQL(statement)
                    } else if (!statement.trim().startsWith("--") &&
                        !statement.isBlank()
                    ) {
                        db.rawQuery(statement, null).use { it.moveToFirst() }
                    }
                }
                db.setTransactionSuccessful()
            } catch (exception: Exception) {
                success = false
                Log.error("Error applying diff")
                RichieErrorReporting.sendErrorReport("Exception applying diff to DB", "Catalog DB Diff", mapOf(
                    Pair("DIFF_INFO", sql),
                    Pair("Exception message", exception.message),
                    Pair("Exception class name", exception.javaClass.name)))
            } finally {
                db.endTransaction()
            }
        }
        close()
        return success
    }

    /** @suppress
     */
    fun metadata(): MetaData? {
        open()
        val metadata = metadataWithDBOpen()
        close()
        return metadata
    }

    /**
     * A null header passes. A header that isn't JSON, lacks previous_issues_hash or doesn't match
     * the stored hash fails, and so does unreadable metadata.
     */
    private fun validateDiffPreconditions(diffString: String?): Boolean {
        if (diffString != null) {
            // Expected header: the prefix followed by a JSON object, e.g. "--
            // richie-sqlite-diff-merged: {"previous_issues_hash":"h1"}", which is accepted only
            // when the stored issues_hash is "h1".
            val preFilteredDiffString = diffString.removePrefix("-- richie-sqlite-diff-merged: ")
            try {
                val json = JSONObject(preFilteredDiffString)
                val previousHash = json.getString("previous_issues_hash")
                val metadata = metadataWithDBOpen()
                if (metadata != null) {
                    if (metadata.issuesHash != previousHash) {
                        RichieErrorReporting.sendErrorReport("Unable to apply diff", "Catalog DB hash doesn't match",
                            mapOf(Pair("DIFF_INFO", diffString)))
                        return false
                    }
                } else {
                    RichieErrorReporting.sendErrorReport("Unable to apply diff", "Can't read metadata from catalog DB",
                        mapOf(Pair("DIFF_INFO", diffString)))
                    return false
                }
            } catch (exception: Exception) {
                RichieErrorReporting.sendErrorReport("Unable to apply diff", "Catalog diff head can't be parsed",
                    mapOf(Pair("DIFF_INFO", diffString)))
                return false
            }
        }
        return true
    }

    private fun metadataWithDBOpen(): MetaData? {
        // Requires open to have been called first; with no database it returns null.
        db ?: return null
        var metadata: MetaData? = null
        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null
        var metaCursor: Cursor? = null
        try {
            metaCursor = db?.rawQuery("SELECT * FROM meta", null) ?: return null
            // Rows are read as key/value pairs, with the key in column 0 and the value in column
            // 1; unknown keys are ignored, and a repeated key keeps its last value.
            while (metaCursor.moveToNext()) {
                when (metaCursor.getString(0)) {
                    "issues_hash" -> issuesHash = metaCursor.getString(1)
                    "generation" -> generation = metaCursor.getString(1)
                    "previous_issues_hash" -> previousIssuesHash = metaCursor.getString(1)
                }
            }
        } catch (exception: Exception) {
            Log.error("Getting metadata from $organization: ${exception.localizedMessage}")
        } finally {
            metaCursor?.close()
        }
        // issues_hash and generation are both required, while previous_issues_hash is optional. A
        // query error is only logged, so values read before it still count.
        if (issuesHash != null && generation != null) {
            Log.info("Metadata for $organization is $issuesHash")
            metadata = MetaData(issuesHash, generation, previousIssuesHash)
        }
        return metadata
    }

    private fun open() {
        if (db == null) {
            try {
                // Open failures are swallowed and leave db null, so metadataWithDBOpen then
                // returns null.
                db = SQLiteDatabase.openDatabase(path, null, 2)
            } catch (exception: Exception) {
            }
        }
    }

    private fun close() {
        db?.close()
        // Resetting to null lets the next open reopen the database.
        db = null
    }

    /**
     * Values read from the meta table; previousIssuesHash is null when that row is absent.
     */
    data class MetaData(val issuesHash: String, val generation: String, val previousIssuesHash: String?)

    init {
        this.path = path
    }
}
