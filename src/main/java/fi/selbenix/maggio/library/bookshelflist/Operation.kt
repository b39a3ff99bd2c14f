/*
 * Requests on a list: add or delete one item by id, or fetch all items.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Operation {
  class Add(val list: String, val item: String, val body: Map<String, Any>): Operation()
  class Delete(val list: String, val item: String): Operation()
  object GetAll: Operation()
}
