/*
 * Two per-index layout adjustments: forcing a height, or omitting a placeholder.
 */
package fi.selbenix.maggio.library.n3k

sealed class StylingLayoutModifier {
    data class ForceHeight(val originalIndex: Int, val height: Double) : StylingLayoutModifier()
    data class OmitPlaceholder(val originalIndex: Int) : StylingLayoutModifier()
}
