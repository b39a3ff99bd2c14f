/*
 * A global mutable flag; @Volatile makes a write on one thread visible to readers on other
 * threads.
 */
package fi.selbenix.common.ui.tabbar

/**
 * Whether the library screen that hosts the tabs is in front. Set by that screen as it resumes
 * and pauses; while false, TabFragment leaves back presses alone.
 */
object LibraryVisibilityTracker {
    @Volatile
    var isLibraryVisible: Boolean = false
}
