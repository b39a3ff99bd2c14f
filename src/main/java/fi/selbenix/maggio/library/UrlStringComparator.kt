package fi.selbenix.maggio.library

import java.net.URL

/**
 * Orders URLs lexicographically by their string form.
 */
public object UrlStringComparator : Comparator<URL> {
  /**
   * Compares the string forms, so equivalent URLs spelled differently are ordered as unequal.
   */
  public override fun compare(a: URL, b: URL): Int = compareValues(a.toString(), b.toString())
}
