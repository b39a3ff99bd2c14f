/*
 * Serializable holder for the list of springboard tabs.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTabsInfo(
    val productTags: List<SpringboardTab>
) : Serializable
