/*
 * Runs a configured JavaScript source in a fresh Duktape engine to rewrite feed or article JSON.
 * Each call builds a script that quotes the input and the analytics context as JS string literals.
 * It calls filter or filterArticle if the script defines one and stringifies the result. A caught
 * exception, or a result of "undefined", "null" or blank text, returns the input unchanged.
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.maggio.library.Provider
import org.json.JSONObject

class FeedTransformer {
    private val feedFilterFunctionJs: String

    constructor(feedFilterFunctionJs: String) {
        this.feedFilterFunctionJs = feedFilterFunctionJs
    }

    /**
     * A null identifier returns feedJson as is, and no engine is started.
     */
    fun transform(feedJson: String, identifier: String?): String {
        identifier ?: run {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }

        val provider: AnalyticsContextProvider? = Provider.analyticsContextProvider.get()
        val context = provider?.analyticsContext()
        val wrapper = AnalyticsJsonWrapper(context)

        // Each call gets its own engine, which is closed on both the error path and the success
        // path; transformArticle does the same.
        val ctx = Duktape.create()
        val result: String = try {
            // JSONObject.quote turns the inputs into JS string literals that JSON.parse reads
            // back, so raw JSON is never spliced into the code. If filter is undefined, the quoted
            // input string itself is the result.
            ctx.evaluate(
                """
            ${this.feedFilterFunctionJs}
            
            var feedInput = ${JSONObject.quote(feedJson)};

            (typeof filter !== 'undefined') ? JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(wrapper.toString())}))) : feedInput; 
        """
            ) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            ctx.close()
            return feedJson
        }
        ctx.close()

        return if ((result == "undefined") || (result == "null") || (result.isBlank())) {
            Log.debug("no results from the transform function")
            feedJson
        } else {
            result
        }
    }

    /**
     * Same flow as transform, but it needs no identifier and calls filterArticle(article,
     * context).
     */
    fun transformArticle(json: String): String {
        val provider: AnalyticsContextProvider? = Provider.analyticsContextProvider.get()
        val context = provider?.analyticsContext()
        val wrapper = AnalyticsJsonWrapper(context)

        var ctx = Duktape.create()
        val result: String = try {
            ctx.evaluate(
                """
            ${this.feedFilterFunctionJs}
            
            var feedInput = ${JSONObject.quote(json)};
            var contextJSON = ${JSONObject.quote(wrapper.toString())};

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """
            ) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            ctx.close()
            return json
        }
        ctx.close()

        return if ((result == "undefined") || (result == "null") || (result.isBlank())) {
            Log.debug("no results from the transform function")
            json
        } else {
            result
        }
    }
}
