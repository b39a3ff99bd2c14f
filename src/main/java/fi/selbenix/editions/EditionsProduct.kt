package fi.selbenix.editions

/**
 * ref is the product tag, or "organizationTag/productTag" when they differ; EditionProvider.editions
 * accepts it as a filter.
 */
data class EditionsProduct(val ref: String, val name: String)
