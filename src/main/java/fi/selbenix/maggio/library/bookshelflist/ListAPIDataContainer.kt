/*
 * Pairs parsed list data with the raw text it was parsed from.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListAPIDataContainer(
    val listAPIData: ListAPIData,
    val rawData: String,
)
