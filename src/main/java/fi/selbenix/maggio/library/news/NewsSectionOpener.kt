/*
 * Opens a section front by pushing a NewsSectionFragment onto the last fragment presenter. The
 * fragment's URL comes from the link, resolved against sectionBaseUrl.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

class NewsSectionOpener(
    internal val sectionBaseUrl: String?
) {


    fun openSection(id: UniversalLinkParserResult.SectionFrontUrl, navigationSource: NavigationSource) {
        Provider.fragmentPresenter.last {
            it.pushFragment(NewsSectionFragment.newInstance(id.urlWithBase(sectionBaseUrl), navigationSource), "DynamicSectionFront")
        }
    }
}
