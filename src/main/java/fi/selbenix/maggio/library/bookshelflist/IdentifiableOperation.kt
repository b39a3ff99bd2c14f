package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/** A pending operation with the id that its completion removes it by. */
data class IdentifiableOperation(val operation: Operation, val id: UUID)
