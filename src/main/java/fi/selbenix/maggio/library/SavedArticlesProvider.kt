/*
 * Reads the current saved articles, or an empty set when any link in the chain is null.
 */
package fi.selbenix.maggio.library

public object SavedArticlesProvider : () -> Collection<String> {
  public override operator fun invoke(): Collection<String> =
      Provider.savedArticlesService.get()?.value?.articles?.value ?: setOf()
}
