/*
 * Hands out a new NewsSectionOpener on each call, and every one gets the same section base URL,
 * which may be null.
 */
package fi.selbenix.maggio.library.news

/** Opens section fronts with the app config's section base URL. */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener = NewsSectionOpener(sectionBaseUrl)
}
