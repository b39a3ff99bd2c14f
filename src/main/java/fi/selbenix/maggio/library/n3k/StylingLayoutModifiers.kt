/*
 * Immutable list of layout modifiers with lookups by original index; adding returns a new instance
 * rather than changing this one.
 */
package fi.selbenix.maggio.library.n3k

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers {
        // New modifiers go in front, so forcedHeight's first match prefers them over older ones
        // for the same index.
        return StylingLayoutModifiers(modifiers + this.modifiers)
    }

    fun forcedHeight(index: Int): Double? {
        // Returns null when no ForceHeight targets the index.
        return modifiers.filterIsInstance<StylingLayoutModifier.ForceHeight>()
            .firstOrNull { it.originalIndex == index }?.height
    }

    val containsForceHeight: Boolean get() {
        return modifiers.any { it is StylingLayoutModifier.ForceHeight }
    }

    val containsOmitPlaceholder: Boolean get() {
        return modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }
    }

    fun shouldOmitPlaceholder(index: Int): Boolean {
        return modifiers.any { it is StylingLayoutModifier.OmitPlaceholder && it.originalIndex == index }
    }

    companion object {
        val empty = StylingLayoutModifiers(listOf())
    }
}
