/*
 * Wraps a block in a begin and end transaction on the cache's SQLite database, so callers get one
 * all-or-nothing unit without writing the try and finally themselves.
 */
@file:JvmName("NewsCacheDatabaseKt")

package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

/**
 * setTransactionSuccessful runs only if transaction returns normally. An Exception is logged
 * and swallowed, and endTransaction then rolls back. Errors still propagate after the
 * rollback.
 */
fun SQLiteDatabase.withTransaction(transaction: () -> Unit) {
    beginTransaction()
    try {
        transaction()
        setTransactionSuccessful()
    } catch (e: Exception) {
        Log.error(e)
    } finally {
        // Runs on every path, so the transaction never stays open.
        endTransaction()
    }
}
