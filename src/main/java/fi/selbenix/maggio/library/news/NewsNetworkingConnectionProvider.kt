/*
 * Lets the networking layer get its URL connections from an injected source instead of opening
 * them itself.
 */
package fi.selbenix.maggio.library.news

import java.net.URL
import java.net.URLConnection

/**
 * Opens the connections NewsNetworking fetches articles and assets through (Cronet in the app).
 */
interface NewsNetworkingConnectionProvider {
    fun openConnection(url: URL): URLConnection
}
