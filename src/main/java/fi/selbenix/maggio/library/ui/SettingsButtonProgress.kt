/*
 * A settings button item that pairs an integer progress value with a cancel button.
 */
package fi.selbenix.maggio.library.ui

internal data class SettingsButtonProgress(
    val progress: Int,
    val cancelButton: SettingsButton,
) : SettingsButtonItem
