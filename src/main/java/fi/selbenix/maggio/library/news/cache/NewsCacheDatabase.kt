/*
 * Keeps an SQLite database opened on a file or in memory, holding the article, offline, asset and
 * article-to-asset tables. create() enables foreign keys and then builds the tables and their
 * indexes in one transaction, so on a fresh database it has to run before anything touches those
 * tables. Reads go through cursor(), which hands the block a cursor already on its first row and
 * closes it afterwards. Writes use the cached compiled statements from statement() or a block run
 * inside transaction().
 */
package fi.selbenix.maggio.library.news.cache

import android.database.Cursor
import fi.selbenix.richiesqlite3.database.CursorWindow
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteCursor
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteStatement
import java.io.File

class NewsCacheDatabase(location: Location) {
    /**
     * Compiled statements are keyed by their SQL text, so each distinct statement is compiled once
     * per instance and then reused.
     */
    private val statementCache = mutableMapOf<String, SQLiteStatement>()
    /**
     * Null for the in-memory location, which makes getFileSize return null.
     */
    private val databaseFile = (location as? Location.DatabaseFile)?.file
    internal val database = SQLiteDatabase.openDatabase(
        when (location) {
            is Location.DatabaseFile -> location.file.absolutePath
            // ":memory:" is the name SQLite uses for a private in-memory database.
            Location.Memory -> ":memory:"
        },
        null,
        6,
    )

    sealed interface Location {
        data object Memory: Location
        data class DatabaseFile(val file: File): Location
    }

    fun create() {
        database.execSQL(SqlStatements.enableForeignKeys)

        database.withTransaction {
            database.execSQL(SqlStatements.articleTableDefinition)

            database.execSQL(SqlStatements.articleOfflineTableDefinition)
            database.execSQL(SqlStatements.articleOfflineArticleIdIndexDefinition)

            database.execSQL(SqlStatements.assetTableDefinition)

            database.execSQL(SqlStatements.articleToAssetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetUrlIndexDefinition)
            database.execSQL(SqlStatements.articleToAssetArticleIdIndexDefinition)
        }
    }

    fun <T> cursor(statement: String, selectionArgs: Array<String>, block: (Cursor) -> T): T {
        val cursor = database.rawQuery(statement, selectionArgs)
        (cursor as? SQLiteCursor)?.setWindow(CursorWindow("NewsCacheWindow", 16 * 1024 * 1024))

        // The cursor is moved before block runs, so block reads the first row without moving it;
        // on an empty result the cursor is already past the end.
        cursor.moveToNext()
        val result = block(cursor)
        cursor.close()

        return result
    }

    fun getFileSize(): Long? = databaseFile?.length()

    fun statement(statement: String): SQLiteStatement = statementCache.getOrPut(statement) {
        database.compileStatement(statement)
    }.apply {
        // Bindings from an earlier use of the same cached statement are cleared, so stale values
        // can't carry into the next execution.
        clearBindings()
    }

    fun transaction(block: (SQLiteDatabase) -> Unit) {
        database.withTransaction {
            block(database)
        }
    }

    fun vacuum() {
        database.execSQL("VACUUM")
    }
}
