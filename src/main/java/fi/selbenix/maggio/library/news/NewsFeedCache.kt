/*
 * Caches one feed on disk as two files: a JSON map holding the raw response and its ETag at
 * cacheFilePath, and the transformed feed text beside it. load reads the map on fsExecutor,
 * re-applies the optional transformer, rewrites the transformed file, and parses the result into
 * cachedFeed. It then posts the completion to the caller's executor. save updates the same
 * in-memory fields and writes both files, so loads and saves share cachedFeed and
 * cachedResponseEtag.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File
import java.util.HashMap
import java.util.concurrent.Executor

class NewsFeedCache(
    private val feedUrl: String,
    private val cacheFilePath: String,
    private val fsExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val feedId: String?
) {
    var cachedResponseEtag: String? = null
    var cachedFeed: NewsFeed? = null

    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            Helpers.loadStringFromDisk(File(cacheFilePath))
                ?.let { loadedString ->
                    try {
                        // The map is expected to have the string keys written by save; a
                        // non-string value makes the cast below throw.
                        val json = Gson().fromJson(loadedString, HashMap::class.java)
                        cachedResponseEtag = json["etag_key"] as String?
                        json["response_key"]?.let { responseString ->
                            (responseString as String).let { feedString: String ->
                                feedTransformer?.transform(feedString, feedId) ?: feedString
                            }
                        }.let { transformedString ->
                            val transformedFile = File(transformedFilePath())
                            // Null when the map has no response entry, in which case nothing is
                            // written and the parser receives null.
                            transformedString?.let {
                                if (!Helpers.saveStringToDisk(transformedFile, transformedString as String)) {
                                    Log.debug("Error saving feed transformed file")
                                }
                            }
                            cachedFeed = NewsFeedParser.parseNewsFeed(transformedString as String?).copy(
                                url = feedUrl,
                                contentFilePath = transformedFile.absolutePath
                            )
                        }
                    } catch (e: Exception) {
                        // Any failure, such as bad JSON, a failed cast or a parse error, is only
                        // logged. cachedFeed keeps its earlier value, though the ETag may already
                        // have been replaced.
                        Log.warn(e.toString())
                    }
                }

            // Runs whether the cache file was missing, unreadable or loaded successfully, so
            // callers must check cachedFeed.
            callbackExecutor.execute {
                completion()
            }
        }
    }

    /**
     * For example, "/c/feed.json" becomes "/c/feed.json-transformed", in the same directory as the
     * cache file.
     */
    private fun transformedFilePath() = "$cacheFilePath-transformed"

    /**
     * Returns the copy that carries the feed URL and transformed-file path, not the feed passed
     * in, and writes both files on the calling thread.
     */
    fun save(feed: NewsFeed, responseString: String, transformedString: String, cachedResponseEtag: String?) = feed.copy(
        url = feedUrl,
        contentFilePath = File(transformedFilePath()).absolutePath
    ).also { newFeed ->
        this.cachedFeed = newFeed
        this.cachedResponseEtag = cachedResponseEtag

        val map = mapOf(
            "response_key" to responseString,
            "etag_key" to cachedResponseEtag
        )

        Gson().toJson(map, HashMap::class.java)
            .let { jsonStringToSaveToDisk ->
                val cacheFile = File(cacheFilePath)
                // The transformed file shares this parent directory, so this also prepares the
                // second write below.
                cacheFile.parentFile?.mkdirs()
                if (!Helpers.saveStringToDisk(cacheFile, jsonStringToSaveToDisk)) {
                    Log.debug("Error saving feed cache file")
                }
            }

        File(transformedFilePath()).let {
            if (!Helpers.saveStringToDisk(it, transformedString)) {
                Log.debug("Error saving feed transformed file")
            }
        }
    }
}
