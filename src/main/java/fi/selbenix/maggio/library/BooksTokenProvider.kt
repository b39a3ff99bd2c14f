/*
 * A token provider that has no token: hasToken is false and each request completes at once with
 * null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.shared.TokenProvider

public class BooksTokenProvider : TokenProvider {
  public override val hasToken: Boolean
    get() = false

  public override fun token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger,
    completion: (String?) -> Unit
  ) {
    completion(null)
  }
}
