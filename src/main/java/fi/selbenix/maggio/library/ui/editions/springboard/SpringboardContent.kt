/*
 * Data classes for the springboard's content; as data classes they compare by value.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition

/**
 * The editions springboard: the latest edition of each product, and the editorial products when
 * configured.
 */
data class SpringboardContent(
    val latestEditions: List<Edition>,
    val editorialProducts: EditorialProductsContent?,
)

/**
 * The editorial section: its header title and colour, and the editions listed under it.
 */
data class EditorialProductsContent(
    val title: String,
    val titleColor: ColorGroup,
    val editions: List<Edition>,
)
