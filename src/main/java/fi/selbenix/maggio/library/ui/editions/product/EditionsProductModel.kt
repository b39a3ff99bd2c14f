/*
 * Pairs the latest edition with the sections of editions shown for a product.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

public data class EditionsProductModel(public val latestEdition: Edition, public val sections: List<EditionsSection>)
