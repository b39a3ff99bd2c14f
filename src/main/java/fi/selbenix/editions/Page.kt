/*
 * One batch of editions from a Paginator, with a flag telling whether more follow.
 */
package fi.selbenix.editions

data class Page(val hasMore: Boolean, val editions: List<Edition>)
