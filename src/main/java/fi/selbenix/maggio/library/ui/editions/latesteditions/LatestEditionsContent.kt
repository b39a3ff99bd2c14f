/*
 * Holds three edition lists: main, secondaryDateOnly and secondary.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.editions.Edition

data class LatestEditionsContent(
    val main: List<Edition>,
    val secondaryDateOnly: List<Edition>,
    val secondary: List<Edition>
)
