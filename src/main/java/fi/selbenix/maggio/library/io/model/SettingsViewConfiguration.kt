/*
 * Nested Gson targets for the settings page: display settings shared by all groups, plus any extra
 * groups of buttons the configuration adds. Every part is optional at the top level, and the maps
 * are keyed by the names the JSON uses.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/** The settings page's look and its extra button groups, from the app config's "settings_view". */
data class SettingsViewConfiguration(
    @SerializedName("display_config") val displayConfig: DisplayConfig?,
    @SerializedName("extra_groups") val extraGroups: List<Group>?,
) {
    /**
     * buttons and toggles map JSON keys to their looks; a key absent from a map simply has no
     * entry.
     */
    data class DisplayConfig(
        @SerializedName("groups_title_font") val groupsTitleFont: FontConfig?,
        @SerializedName("colors") val colors: Colors?,
        @SerializedName("buttons") val buttons: Map<String, ButtonDisplayConfig>?,
        @SerializedName("toggles") val toggles: Map<String, Toggle>?,
    )

    data class Colors(
        @SerializedName("background") val background: ColorGroup?,
        @SerializedName("groups_title") val groupsTitle: ColorGroup?,
        @SerializedName("help_text") val helpText: ColorGroup?,
        @SerializedName("groups_background") val groupsBackground: ColorGroup,
        @SerializedName("groups_border") val groupsBorder: ColorGroup,
    )

    data class Toggle(
        @SerializedName("font") val font: FontConfig,
        @SerializedName("selection_color") val selectionColor: ColorGroup,
    )

    /**
     * A group's own buttonDisplayConfig is optional and sits alongside the shared buttons map in
     * DisplayConfig.
     */
    data class Group(
        @SerializedName("title") val title: String,
        @SerializedName("buttons") val buttons: List<SettingsViewButton>,
        @SerializedName("button_display_config") val buttonDisplayConfig: ButtonDisplayConfig?,
    )
}
