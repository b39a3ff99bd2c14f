/*
 * The two methods a view pool relies on when it groups views and recycles them.
 */
package fi.selbenix.maggio.library.news

/**
 * A view that a pool hands out again: views of one reuse identifier are interchangeable, and
 * prepareForReuse clears what the last use left in it.
 */
interface ReusableObject {
    fun getReuseIdentifier(): String

    fun prepareForReuse()
}
