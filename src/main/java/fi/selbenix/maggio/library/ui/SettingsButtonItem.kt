package fi.selbenix.maggio.library.ui

/**
 * One entry of a settings button group: a button ([SettingsButton]) or a progress bar with its
 * cancel button ([SettingsButtonProgress]).
 */
sealed interface SettingsButtonItem
