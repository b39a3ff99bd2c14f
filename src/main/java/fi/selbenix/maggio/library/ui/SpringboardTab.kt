/*
 * Serializable tab made of an identifier and an array of product tags.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>
) : Serializable {
    /**
     * Overridden because a data class compares arrays by identity; contentEquals and
     * contentHashCode compare the tags element by element, order included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int = identifier.hashCode() * 31 + productTags.contentHashCode()

    override fun toString(): String =
        "SpringboardTab(identifier=$identifier, productTags=${productTags.contentToString()})"
}
