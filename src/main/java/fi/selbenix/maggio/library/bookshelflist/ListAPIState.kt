/*
 * Holds the list items plus pending operations, from which the computed view is derived.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListAPIState(
  var items: MutableSet<ListAPIItem> = mutableSetOf(),
  val operations: MutableList<IdentifiableOperation> = mutableListOf()
) {
  // Items with the pending operations applied on top
  val computedItems: Set<ListAPIItem>
    get() {
      // Works on a copy, leaving items unchanged; operations apply in order, so adding then
      // deleting an item leaves it out.
      with(items.toMutableSet()) {
        operations.forEach { operation ->
          when (val rawOperation = operation.operation) {
            is Operation.Add -> add(ListAPIItem(rawOperation.item))
            is Operation.Delete -> remove(ListAPIItem(rawOperation.item))
            is Operation.GetAll -> {}
          }
        }
        return this
      }
    }
}
