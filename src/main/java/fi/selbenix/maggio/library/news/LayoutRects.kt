/*
 * Shifts the rects vertically so the smallest y becomes 0. For example, y values 40 and 55 become
 * 0 and 15. An empty list is returned unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.LayoutRect

/**
 * The rects moved up or down together so that the topmost starts at y 0: the frames of a row in
 * the row's own coordinates. Their x and their spacing stay.
 */
fun List<LayoutRect>.normalizeYOrigin(): List<LayoutRect> {
    val top = minOfOrNull { it.y } ?: return this
    return map { it.moving(deltaX = 0.0, deltaY = -top) }
}
