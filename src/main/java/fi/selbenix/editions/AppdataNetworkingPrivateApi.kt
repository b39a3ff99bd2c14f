/*
 * Builds the default AppdataNetworking by passing the Context to DefaultAppdataNetworking.create,
 * adding no settings of its own.
 */
package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.DefaultAppdataNetworking
import fi.selbenix.ads.interfaces.AppdataNetworking

/**
 * Networking for the editions servers when the app hands none in.
 */
internal object AppdataNetworkingPrivateApi {
    fun createAppdataNetworking(context: Context): AppdataNetworking = DefaultAppdataNetworking.create(context)
}
