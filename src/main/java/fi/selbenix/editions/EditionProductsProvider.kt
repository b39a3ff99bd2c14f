/*
 * Delivers the catalog's products as EditionsProduct values to a callback.
 */
package fi.selbenix.editions

interface EditionProductsProvider {
    fun products(callback: (List<EditionsProduct>) -> Unit)
}
