/*
 * States and colors go into two parallel lists in the order added; build runs the configuration
 * block on a fresh builder and turns the lists into a ColorStateList.
 */
package fi.selbenix.common.utils

import android.content.res.ColorStateList

/**
 * Builds a ColorStateList one state at a time. The first added state that matches a view's state
 * wins, so the catch-all state (no state given) goes last.
 */
class ColorStateListBuilder private constructor() {
    private val states = mutableListOf<IntArray>()
    private val colors = mutableListOf<Int>()

    /** A negative state, e.g. -android.R.attr.state_enabled, matches when the view lacks it. */
    fun addState(state: Int? = null, color: Int) {
        // Each entry holds one state at most; no state gives an empty array, which matches any
        // view.
        states.add(if (state == null) intArrayOf() else intArrayOf(state))
        colors.add(color)
    }

    companion object {
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList {
            val builder = ColorStateListBuilder().apply(block)
            return ColorStateList(builder.states.toTypedArray(), builder.colors.toIntArray())
        }
    }
}
