package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Defines the visibility and appearance of the TopBar.
 *
 * @property backButtonColor Color to apply to the back button icon.
 * @property backgroundColor Color used in the action bar background.
 * @property logoAsset Asset name of the logo displayed in the action bar.
 * @property logoWidth Width of the logo in the TopBar.
 * @property searchConfig Configuration related to the search button.
 * @property settingsConfig Configuration related to the settings button.
 * @property notificationsConfig Configuration related to the notifications button.
 * @property shareArticleConfig Configuration related to the share article button.
 * @property bookmarkConfig Configuration related to the bookmark button.
 * @property audioPlayerConfig Configuration of the audio player button.
 * @property titleConfig Settings for the title elements.
 */
data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logoAsset: String,
    val logoWidth: Int?,
    val searchConfig: SearchConfig?,
    val settingsConfig: ButtonConfig?,
    val notificationsConfig: ButtonConfig?,
    val shareArticleConfig: ButtonConfig?,
    val bookmarkConfig: ToggleButtonConfig?,
    val downloadsConfig: ButtonConfig?,
    val audioPlayerConfig: ButtonConfig?,
    val titleConfig: TitleConfig? = null
)
