/*
 * Records where a navigation started as a parcelable sealed hierarchy, so it can travel in
 * bundles. The hierarchy gives each kind a fixed snake_case string. titleModeFromNavigationSource
 * turns it into a top bar mode, where only articles and section fronts with usable text get a
 * title and every other case shows Back.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcelable

import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.TitleConfig

import kotlinx.parcelize.Parcelize

sealed class NavigationSource : Parcelable {
    @Parcelize
    data class Article(val title: String?) : NavigationSource()

    @Parcelize
    object PushNotification : NavigationSource()

    @Parcelize
    data class SectionFront(val name: String?) : NavigationSource()

    @Parcelize
    object SectionMenu : NavigationSource()

    @Parcelize
    object UniversalLink : NavigationSource()

    /**
     * Because this is final, the data subclasses do not generate their own toString, so
     * Article("x") still prints "article".
     */
    final override fun toString(): String {
        return when(this) {
            is Article -> "article"
            is PushNotification -> "push_notification"
            is SectionFront -> "section_front"
            is SectionMenu -> "section_menu"
            is UniversalLink -> "universal_link"
        }
    }
}

fun titleModeFromNavigationSource(navigationSource: NavigationSource, titleConfig: TitleConfig?): TopBarTitleMode {
    return when (navigationSource) {
        is NavigationSource.Article -> navigationSource.title?.let { title ->
            return TopBarTitleMode.Title(when(titleConfig?.article?.case) {
                CaseMode.UPPER -> title.uppercase()
                else -> title
            })
        } ?: TopBarTitleMode.Back
        is NavigationSource.SectionFront -> navigationSource.name?.let { name ->
            when {
                // The name "search" and any name beginning with "http" get Back instead of being
                // shown as a title.
                name == "search" || name.startsWith("http") -> {
                    TopBarTitleMode.Back
                }
                else -> {
                    TopBarTitleMode.Title(
                        when (titleConfig?.section?.case) {
                            // uppercase() does not depend on the device locale, so the result is
                            // the same on every device.
                            CaseMode.UPPER -> name.uppercase()
                            else -> name
                        }
                    )
                }
            }
        } ?: TopBarTitleMode.Back
        is NavigationSource.SectionMenu -> TopBarTitleMode.Back
        is NavigationSource.PushNotification -> TopBarTitleMode.Back
        is NavigationSource.UniversalLink -> TopBarTitleMode.Back
    }
}
