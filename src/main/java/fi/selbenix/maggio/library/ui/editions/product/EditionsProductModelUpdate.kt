/*
 * Carries an optional product model in one of two variants, New or Update, which callers tell
 * apart by type.
 */
package fi.selbenix.maggio.library.ui.editions.product

public sealed interface EditionsProductModelUpdate {
    public val model: EditionsProductModel?

    public data class New(override val model: EditionsProductModel?) : EditionsProductModelUpdate
    public data class Update(override val model: EditionsProductModel?) : EditionsProductModelUpdate
}
