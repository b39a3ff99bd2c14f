/*
 * Source of a section opener; an implementation may return null.
 */
package fi.selbenix.maggio.library.news

/** Makes the section opener of the current activity (LibraryActivity sets it in Provider). */
interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}
