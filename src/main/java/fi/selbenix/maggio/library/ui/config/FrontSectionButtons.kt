package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.TopBarButtonIds

/**
 * The top bar buttons of a section front, in the bar's order: those of search, notifications and
 * settings that the top bar config sets up. (Share and bookmark belong to articles.)
 */
fun frontSectionButtons(topBarConfig: TopBarConfig?): List<String> =
    listOfNotNull(
        TopBarButtonIds.SEARCH.takeIf { topBarConfig?.searchConfig != null },
        TopBarButtonIds.NOTIFICATIONS.takeIf { topBarConfig?.notificationsConfig != null },
        TopBarButtonIds.SETTINGS.takeIf { topBarConfig?.settingsConfig != null },
    )
