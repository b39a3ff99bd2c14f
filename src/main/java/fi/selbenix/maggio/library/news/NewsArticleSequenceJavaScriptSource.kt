/*
 * Runs a JavaScript sequence script and returns its output as batches of
 * NewsArticleSequenceMember. Building the object launches initJob in the given scope. That job
 * builds an InitContext from the app config, navigation source and optional section feed file,
 * publishes it to the runtime as init_context, then evaluates the script. nextBatch waits for
 * initJob, calls the script's nextBatch() on the network context and parses the returned JSON
 * array. Script failures are logged and reported; nextBatch then returns an empty list.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsArticleSequenceJavaScriptSource(
    val asjs: String,
    val config: AppConfig,
    val javaScriptRuntimeWrapper: JavaScriptRuntimeWrapper,
    val navigationSource: NavigationSource,
    publisherId: String,
    contentHash: String?,
    val sectionFeedUrl: String?,
    val sectionFeedJsonPath: String?,
    val sectionFeedArticleIndex: Int?,
    val analyticsContext: Map<String, Any>,
    scope: CoroutineScope,
    shouldDisableSwiper: Boolean,
) : NewsArticleSequenceSource {
    /**
     * Holds the part of AppConfig that is passed to the script; tabGroups is a var so initJob can
     * clear it after construction.
     */
    class ASJSAppConfig (
        @SerializedName("tab_groups")
        var tabGroups: Array<TabGroupConfig>?,
        @SerializedName("tabs_configuration")
        var tabConfigurations: Array<TabConfiguration>
    )

    /**
     * Gson serializes this under the snake_case names; analyticsContext goes through
     * AnalyticsSerializer instead of default map handling.
     */
    data class InitContext(
        @SerializedName("app_config")
        val appConfig: ASJSAppConfig,
        @SerializedName("publisher_id")
        val publisherID: String,
        @SerializedName("content_hash")
        val contentHash: String?,
        @SerializedName("navigation_source")
        val navigationSource: String,
        @SerializedName("section_feed_url")
        val sectionFeedUrl: String?,
        @SerializedName("section_feed_json")
        val sectionFeedJson: String?,
        @SerializedName("section_feed_article_index")
        val sectionFeedArticleIndex: Int?,
        @SerializedName("analytics_context")
        @JsonAdapter(AnalyticsSerializer::class)
        val analyticsContext: Map<String, Any>
    ) {
        /**
         * Gson leaves out null fields by default, so a missing contentHash, section feed or index
         * is absent from the JSON rather than written as null.
         */
        val asJSON: String
            get() = Gson().toJson(this)
    }

    /**
     * Starts as soon as the object is built; nextBatch joins it, so callers never need to wait for
     * setup themselves.
     */
    val initJob: Job = scope.launch {
        val asjsConfig = ASJSAppConfig(
            tabGroups = config.tabGroups,
            tabConfigurations = config.tabConfigurations,
        )
        // Hide the tab groups from the script when swiping is disabled
        if (shouldDisableSwiper) {
            // Seen by the script as a missing tab_groups key, since Gson omits the null.
            asjsConfig.tabGroups = null
        }
        // Reads the section feed file on the fs context; with no path, sectionFeedJson stays null
        // and no file access happens.
        val initContext = withContext(CoroutineContexts.fs) {
            val sectionFeedJson = sectionFeedJsonPath?.let { Helpers.loadStringFromDisk(File(it)) }
            // SectionFront and SectionMenu both map to "section_front", so the script cannot tell
            // them apart.
            InitContext(
                asjsConfig,
                publisherId,
                contentHash,
                when (navigationSource) {
                    NavigationSource.UniversalLink -> "universal_link"
                    is NavigationSource.SectionFront, NavigationSource.SectionMenu -> "section_front"
                    is NavigationSource.Article -> "article"
                    NavigationSource.PushNotification -> "push_notification"
                },
                sectionFeedUrl,
                sectionFeedJson,
                sectionFeedArticleIndex,
                analyticsContext
            )
        }

        val asJSON = initContext.asJSON
        // Must come before evaluateScript so the script's top-level code can read init_context.
        javaScriptRuntimeWrapper.setJSContextObject(asJSON, "init_context")

        // Errors here are caught and the job still completes normally, so nextBatch goes on to
        // call nextBatch() in a runtime that may lack it.
        try {
            javaScriptRuntimeWrapper.evaluateScript(asjs)
        }
        catch (error: Throwable) {
            Log.error("Error initializing ASJS: $error")
            RichieErrorReporting.sendErrorReport("ASJS: Initialization failed", null, mapOf("error" to error))
        }
    }

    override suspend fun nextBatch(): List<NewsArticleSequenceMember> = withContext(CoroutineContexts.network) {
        // Waits until the context is set and the script is evaluated.
        initJob.join()

        val result = try {
            javaScriptRuntimeWrapper.evaluateScript("nextBatch()")
        }
        catch (error: Throwable) {
            Log.error("Error from ASJS: $error")
            RichieErrorReporting.sendErrorReport("ASJS: nextBatch failed", null, mapOf("error" to error))
            return@withContext emptyList()
        }

        // The script must return a JSON string; any other value, null included, is reported and
        // gives an empty list.
        if (result !is String) {
            Log.error("Invalid ASJS return type: $result")
            RichieErrorReporting.sendErrorReport("ASJS: nextBatch returned invalid value", "Context", mapOf("result" to result))
            return@withContext emptyList()
        }

        // TypeToken keeps the generic element type, so Gson builds NewsArticleSequenceMember
        // objects; for example "[]" gives an empty list.
        val listType = object : TypeToken<ArrayList<NewsArticleSequenceMember>>() {}.type
        Gson().fromJson(result, listType)
    }
}
