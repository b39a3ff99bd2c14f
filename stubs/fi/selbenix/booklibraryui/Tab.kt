/*
 * Stand-in for the maker's book library UI (fi.selbenix.booklibraryui), which no registry serves:
 * the library's tabs that the app can ask for.
 */
package fi.selbenix.booklibraryui

enum class Tab {
    FEATURED,
}
