/*
 * Immutable value pairing a UUID with a page number.
 */
package fi.selbenix.maggio.library.notifications

import java.util.UUID

internal data class IssueBookmark(
    val guid: UUID,
    val pageNumber: Int,
)
