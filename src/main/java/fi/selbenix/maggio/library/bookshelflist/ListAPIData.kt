/*
 * Gson fills these nullable fields, so any of them may be missing. mapToItem reads one list by id
 * and keeps only entries that have an id; properties are ignored. For example, a1 plus an entry
 * without an id gives one item, a1.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/**
 * The list API's answer to GET baseUrl: every list of the user keyed by list id, each a list of
 * items, e.g. {"compartments": {"saved-articles": [{"id": "a1", "properties": {}}]}}.
 */
data class ListAPIData(
    @SerializedName("compartments") val compartments: Map<String, List<Entry>>?,
) {
    data class Entry(
        @SerializedName("id") val id: String?,
        @SerializedName("properties") val properties: Map<String, Any?>?,
    )

    /** The items of one list; a missing list or an item without an id gives nothing. */
    fun mapToItem(listId: String): List<ListAPIItem> =
        compartments?.get(listId).orEmpty().mapNotNull { entry -> entry.id?.let { ListAPIItem(it) } }
}
