package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/** The edition reader's colours from the app config's "maggio_reader". */
data class ReaderColorConfiguration(
    val activeSpreadTintColor: ColorGroup,
)
