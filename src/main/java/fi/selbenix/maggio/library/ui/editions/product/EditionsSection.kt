/*
 * Groups editions under a titled section for a year and an optional month.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

public data class EditionsSection(
    public val title: String,
    public val editions: List<Edition>,
    public val year: Int,
    public val month: Int?,
)
