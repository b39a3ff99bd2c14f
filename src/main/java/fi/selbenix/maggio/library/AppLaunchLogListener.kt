/*
 * Callbacks that report launch progress as text and as step numbers.
 */
package fi.selbenix.maggio.library

/** Follows the launch: its log line as it changes, and each LaunchCompletedSteps step as it completes. */
interface AppLaunchLogListener {
    fun onLogChanged(message: String)

    fun onStepCompleted(step: Int)
}
