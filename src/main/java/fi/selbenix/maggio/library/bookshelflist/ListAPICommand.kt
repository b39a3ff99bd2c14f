/*
 * The data commands carry an item id, an operation id, a set of items or raw cache text.
 * StartUpdate and ReadCache need no data and are single objects, so they compare by identity.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/** What ListAPIReducer is asked to do, by the service or by its own effects. */
sealed class ListAPICommand {
    data class Add(val itemId: String) : ListAPICommand()
    data class Delete(val itemId: String) : ListAPICommand()
    data class RemoveOperation(val operationId: UUID) : ListAPICommand()
    data class SaveAdded(val itemId: String) : ListAPICommand()
    data class RemoveDelete(val itemId: String) : ListAPICommand()
    object StartUpdate : ListAPICommand()
    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()
    data class Cache(val data: String) : ListAPICommand()
    object ReadCache : ListAPICommand()
}
