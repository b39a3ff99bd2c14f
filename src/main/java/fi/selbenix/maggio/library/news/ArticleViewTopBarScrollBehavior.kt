/*
 * Turns a stored string key into one of two top-bar scroll behaviours for the article view,
 * falling back to AlwaysVisible.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

sealed class ArticleViewTopBarScrollBehavior {
    object AlwaysVisible : ArticleViewTopBarScrollBehavior() {
        const val KEY = "always_visible"
    }

    object ShrinkAndHideControlsOnScroll : ArticleViewTopBarScrollBehavior() {
        const val KEY = "shrink_and_hide_controls_on_scroll"
    }

    companion object {
        /**
         * Null gives AlwaysVisible without logging; any other unknown string logs a warning and
         * also gives AlwaysVisible.
         */
        fun parse(value: String?): ArticleViewTopBarScrollBehavior {
            return when (value) {
                AlwaysVisible.KEY -> AlwaysVisible
                ShrinkAndHideControlsOnScroll.KEY -> ShrinkAndHideControlsOnScroll
                null -> AlwaysVisible
                else -> {
                    Log.warn("Unknown ArticleViewTopBarScrollBehavior value: $value")
                    AlwaysVisible
                }
            }
        }
    }
}
