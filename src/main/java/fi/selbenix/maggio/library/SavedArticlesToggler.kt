/*
 * Toggles an article's saved state by id through the service given at construction, as a plain
 * function.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

public class SavedArticlesToggler(private val savedArticlesService: SavedArticlesService) : (String)
    -> Unit {
  public override operator fun invoke(articleId: String): Unit =
      savedArticlesService.toggleArticle(articleId)
}
