package fi.selbenix.maggio.library.ui.config

/**
 * The configuration for articles
 *
 * @param case The case mode of articles
 */
data class ArticleConfig(
    val case: CaseMode
)
