/*
 * Keeps offset and hasMore between calls and advances them with each page it reads. Each next()
 * launches on the main scope, takes the shared mutex, reads on the file-system context and hands
 * the Result back on the main thread, so pages are read one at a time. Any exception from the
 * read, including the invalidated check, arrives as a failed Result. A negative limit behaves like
 * 0.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Pages through query with LIMIT and OFFSET; a limit of 0 gives everything in one page. Pages are
 * read on the file-system context while holding the catalog mutex, and delivered on the main
 * thread. Once invalidated (the catalog was closed), next() fails.
 */
internal class PaginatorImpl(
    private val limit: Int,
    private val query: String,
    private val db: SQLiteDatabase,
    private val mutex: Mutex,
    private val readEdition: (Cursor) -> Edition?,
) : Paginator {
    @Volatile
    private var isValid = true
    private var offset = 0
    private var hasMore = true

    fun invalidate() {
        isValid = false
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            val result = mutex.withLock {
                withContext(CoroutineContexts.fs) {
                    runCatching { readPage() }
                }
            }
            callback(result)
        }
    }

    private fun readPage(): Page {
        check(isValid) { "The catalog was closed" }
        if (!hasMore) {
            return Page(false, emptyList())
        }
        val editions = ArrayList<Edition>()
        var rows = 0
        // One row more than the limit tells whether another page follows.
        val cursor = if (limit > 0) {
            // With limit 10 the first call asks for 11 rows at offset 0. Getting 11 rows sets
            // hasMore and moves offset to 10, and a later call that gets 7 rows ends with hasMore
            // false and offset 17.
            db.rawQuery("$query LIMIT ? OFFSET ?", arrayOf((limit + 1).toString(), offset.toString()))
        } else {
            db.rawQuery(query, null)
        }
        cursor.use {
            while (it.moveToNext() && (limit <= 0 || rows < limit)) {
                // Counted even when readEdition returns null or throws, so the offset moves past
                // rows that can't be read.
                rows++
                try {
                    readEdition(it)?.let(editions::add)
                } catch (exception: Exception) {
                    Log.error("Error parsing Edition: ${exception.localizedMessage}")
                }
            }
            hasMore = limit > 0 && it.count > limit
        }
        offset += rows
        return Page(hasMore, editions)
    }
}
