/*
 * Holds the boxes of one puzzle that take letters and moves their letters to and from a map of box
 * id to letter, the form in which a puzzle's fill is read and restored.
 */
package fi.selbenix.maggio.reader.crosswords

/**
 * The boxes of one crossword that take letters, by their index in the crossword's box list, and
 * what the user has filled in. The fill state maps a box id to its letter; empty boxes are left
 * out.
 */
class PuzzleViewModel(val boxes: List<PuzzleBoxViewModel>) {

    /**
     * Searches by idx, not by position in the list, and returns the first match, or null when no
     * box has that idx.
     */
    fun box(idx: Int): PuzzleBoxViewModel? = boxes.firstOrNull { it.idx == idx }

    fun boxWithId(id: String): PuzzleBoxViewModel? = boxes.firstOrNull { it.id == id }

    fun fillState(): Map<String, String> =
        boxes.filter { it.char.isNotEmpty() }.associate { it.id to it.char }

    /**
     * Boxes that the state does not name are emptied.
     */
    fun setFillState(state: Map<*, *>) {
        // A value that is not a string counts as absent, so that box is emptied too.
        boxes.forEach { box -> box.char = state[box.id] as? String ?: "" }
    }

    val isEmpty: Boolean
        get() = boxes.all { it.char.isEmpty() }
}
