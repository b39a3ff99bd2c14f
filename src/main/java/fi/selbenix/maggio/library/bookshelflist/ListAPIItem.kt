/*
 * Holds one list entry, identified only by its string id.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListAPIItem(
    val id: String,
)
