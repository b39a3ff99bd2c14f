package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Defines the appearance of the title of the Article.
 *
 * @property font Name of the font used in the title.
 * @property size Font size of the title.
 * @property colorGroup Text color used in the title.
 * @property section Configuration related to the section of the Article.
 */
data class TitleConfig(
    val font: String,
    val size: Int,
    val colorGroup: ColorGroup,
    val article: ArticleConfig,
    val section: SectionConfig
)
