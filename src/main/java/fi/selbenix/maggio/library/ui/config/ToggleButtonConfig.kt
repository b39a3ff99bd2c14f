package fi.selbenix.maggio.library.ui.config

/**
* Defines the appearance of buttons that have a toggle state e.g. bookmark.
*
* @property selected Configuration related to the button in its selected state.
* @property unselected Configuration related to the button in its unselected state.
*/
data class ToggleButtonConfig(
    val selected: ButtonConfig,
    val unselected: ButtonConfig
)
