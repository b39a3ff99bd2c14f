package fi.selbenix.maggio.library.ui

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Compared by value across all three fields. backgroundColor may be null.
 */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)
