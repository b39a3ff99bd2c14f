/*
 * Shares one default Gson instance, created on first access through a synchronized lazy.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson

object GsonProvider {
    val defaultGson: Gson by lazy { Gson() }
}
