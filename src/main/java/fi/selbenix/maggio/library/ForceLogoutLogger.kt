/*
 * A callback that writes a debug log line when an entitlements update forces a logout.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

public object ForceLogoutLogger : () -> Unit {
  public override operator fun invoke(): Unit = logForceLogout()

  public fun logForceLogout(): Unit = Log.debug { "Force logout because entitlements update got HTTP 401"
      }
}
