/*
 * Lets scripts running in an embedded Duktape JavaScript engine fetch URLs over Cronet, and seeds
 * that engine with JSON context objects. The constructor registers a Kotlin fetch bridge and
 * defines a global JavaScript `fetch` on top of it, so scripts passed to `evaluateScript` can call
 * `fetch(url)` and get a JSON string back. Each fetch matches the URL against the app's tab news
 * feed configuration to decide whether to attach a bearer token from the entitlements provider.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsNetworkingKt.download
import org.chromium.net.CronetEngine
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue

class JavaScriptRuntimeWrapper(
    internal val config: AppConfig,
    internal val cronetEngine: CronetEngine,
    internal val entitlementsProvider: EntitlementsProvider
) {

    /**
     * One engine per wrapper; the globals defined in `init` and by `setJSContextObject` persist
     * across later `evaluateScript` calls.
     */
    val duktape: Duktape = Duktape.create()

    val customFetchInterface = object: CustomFetchInterface {
        // Performs the request on a separate thread and blocks until the JSON result is queued
        @Throws(InterruptedException::class)
        override fun customFetch(urlString: String):String {
            // Both the try and the catch branch below yield a string, so `take()` gets a value
            // whether the download succeeds or fails.
            val downloadQueue: LinkedBlockingQueue<String> = LinkedBlockingQueue<String>()
            Thread( Runnable(){
                kotlin.run {
                    val result = try {
                        val requestUrl = URL(urlString)
                        val connection = connectionFromURL(requestUrl)
                        val body = downloadString(connection)
                        // Scripts receive either `{"response":{"status":<code>,"body":<text>}}` or
                        // `{"errorDescription":<text>}` and must check which key is present.
                        Gson().toJson(
                            mapOf("response" to mapOf("status" to connection.getResponseCode(),"body" to body))
                        )
                    } catch (ex: Exception) {
                        Log.error(ex)
                        val errorJson = Gson().toJson(mapOf("errorDescription" to ex.toString()))
                        Log.warn("Error response from fetch: $errorJson")
                        errorJson
                    }
                    downloadQueue.add(result)
                }
            }).start()
            return downloadQueue.take()
        }

        private fun connectionFromURL(url: URL): HttpURLConnection {
            val connection = cronetEngine.openConnection(url) as HttpURLConnection
            val authHeader = authHeader(url)

            if (authHeader != null) {
                connection.setRequestProperty("Authorization", authHeader)
            }

            connection.setUseCaches(true)
            // `getResponseCode()` in `customFetch` reads the response of the request issued here.
            connection.connect()

            return connection
        }



        @Throws(IOException::class)
        private fun downloadString(connection: HttpURLConnection): String {
            val output = ByteArrayOutputStream()
            download(connection.getInputStream(), output)
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return String(output.toByteArray(), StandardCharsets.UTF_8)
        }

        private fun authHeader(url: URL): String? {
            val config = config
            val tabConfigurations = config.tabConfigurations
            val newsConfig: NewsConfig? = config.newsConfig
            val baseURL: URL? = newsConfig?.sectionBaseUrl?.let { URL(it) }

            var tabConfiguration: TabConfiguration? = null
            // Stops at the first tab whose feed URL equals the requested URL, so with duplicate
            // feed URLs the earlier tab decides.
            for (configuration in tabConfigurations) {
                val newsFeedConfigCandidate = configuration.newsFeedConfig
                if (newsFeedConfigCandidate != null) {
                    val newsFeedUrl = URL(newsFeedConfigCandidate.url)
                    if (newsFeedUrl.protocol != null && newsFeedUrl.host != null) {
                        if (url == newsFeedUrl) {
                            tabConfiguration = configuration
                            break
                        }
                    } else if (baseURL != null) {
                        if (URL(baseURL, newsFeedConfigCandidate.url) == url) {
                            tabConfiguration = configuration
                            break
                        }
                    }
                }
            }

            if (tabConfiguration == null) {
                return ""
            }

            val newsFeedConfig = tabConfiguration.newsFeedConfig

            // Only tabs with a non-null `newsFeedConfig` can be matched above, so this value was
            // already checked.
            val shouldSendHeader = newsFeedConfig!!.sendAuthorizationHeader
            if (shouldSendHeader) {
                val jwt: String? = entitlementsProvider.jwt
                if (jwt == null) {
                    Log.warn("URL $url requires authorization header but we don't have a token")
                    return null
                }
                return "Bearer $jwt"
            } else {
                return null
            }
        }
    }

    init {
        // Exposes the fetch bridge to scripts as the global `fetchObject`, through the
        // `CustomFetchInterface` methods.
        duktape.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface)

        val fetchFunctionString = "var fetch = function(url) {" +
            "\n                return fetchObject.customFetch(url);" +
            "\n            }"

        // Evaluated once in the constructor, so `fetch` exists before any caller script runs.
        duktape.evaluate(fetchFunctionString)
    }

    fun evaluateScript(script: String): Any? {
        return duktape.evaluate(script)
    }

    fun setJSContextObject(ob: Any, key: String ) {
        // `ob.toString()` must produce JSON text. `quote` escapes it into a string literal, so
        // with key `ctx` and `{"a":1}` the script becomes `var ctx = JSON.parse("{\"a\":1}");`.
        val jsString = "var " + key + " = JSON.parse(" + JSONObject.quote(ob.toString()) + ");"
        duktape.evaluate(jsString)
    }

}
