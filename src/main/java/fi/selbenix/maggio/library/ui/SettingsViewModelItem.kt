package fi.selbenix.maggio.library.ui

/**
 * One row of the settings page. [itemType] picks the row's layout in SettingsViewController.
 */
sealed class SettingsViewModelItem(val itemType: SettingsItemType) {
    /** A card with a title, its buttons (or progress rows) and an optional description. */
    data class ButtonGroup(
        val title: String?,
        val items: List<SettingsButtonItem>,
        val description: String?,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.BUTTON_GROUP)

    /** A titled choice between options, such as the zoom level or the data storage location. */
    data class Toggle(
        val title: String,
        val description: String,
        val toggleStrings: List<String>,
        val selectedIndex: Int,
        val toggleType: ToggleType,
        val uiConfig: UiConfig?,
    ) : SettingsViewModelItem(SettingsItemType.TOGGLE)

    /** The version line; a tap on it opens the legal notices. */
    data class AppVersion(
        val text: CharSequence,
        val button: SettingsButton = SettingsButton.AppVersion(),
    ) : SettingsViewModelItem(SettingsItemType.APP_VERSION)
}
