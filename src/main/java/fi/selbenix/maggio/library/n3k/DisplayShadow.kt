/*
 * Holds a shadow's color variants, blur radius and offset as one value.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayShadow(
    val color: DisplayColorVariants,
    val radius: Double,
    val offset: Size
)
