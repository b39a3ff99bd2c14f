/*
 * Stores one raw response string; read gives null when none is kept.
 */
package fi.selbenix.maggio.library.bookshelflist

/** Where ListAPICache keeps the raw list response. */
interface ListAPICachePersistence {
    fun read(): String?
    fun save(data: String)
    fun delete()
}
