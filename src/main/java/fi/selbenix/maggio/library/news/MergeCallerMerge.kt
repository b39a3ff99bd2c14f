/*
 * Runs a JavaScript merge asset in a fresh Duktape engine to combine the original feed with the
 * fetched merge strings, and returns the script's JSON output.
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import io.reactivex.Single

data class MergeCallerMerge(val merge: (List<String>) -> Single<String>) {
    companion object {
        fun duktape(data: String, asset: String): MergeCallerMerge =
            MergeCallerMerge(merge = merge@{ mergeData ->
                if (mergeData.all { it.isEmpty() }) {
                    Log.debug("Merge URLs returned empty strings, returning original data")
                    return@merge Single.just(data)
                }

                val duktape = Duktape.create()
                return@merge try {
                    // Two inputs give the keys mergeData0 and mergeData1, and each key is bound to
                    // an object whose getString returns that string.
                    val indexedKeys = mergeData.indices.map { "mergeData$it" }
                    indexedKeys.zip(mergeData)
                        .forEach { (key, data) ->
                            duktape.set(key, JSStringProvider::class.java, object : JSStringProvider {
                                override fun getString(): String = data
                            })
                        }
                    duktape.set("feedInput", JSStringProvider::class.java, object : JSStringProvider {
                        override fun getString(): String = data
                    })
                    val indexedInputs = indexedKeys.map { "$it.getString()" }.joinToString(", ")
                    // Only the feed is JSON-parsed; the merge function receives the fetched
                    // strings raw, after the feed.
                    val callerFeedData = "[JSON.parse(feedInput.getString()), $indexedInputs]"
                    val callMergeJS = """
                    $asset
                    var inputs = $callerFeedData;
                    mergeOutput = JSON.stringify(merge(inputs));
            """
                    val result = try {
                        // A non-string result becomes null and, like empty output, ends as
                        // MergeFailure.
                        duktape.evaluate(callMergeJS) as? String
                    } catch (error: Throwable) {
                        return@merge Single.error(MergeCaller.Failure.JSException(error))
                    }
                    (result
                        ?.takeUnless { it.isEmpty() }
                        ?.let { Single.just(it) }
                        ?: Single.error(MergeCaller.Failure.MergeFailure))
                } finally {
                    // Runs on every exit, including the early JSException return.
                    duktape.close()
                }
            })

        /**
         * Lets the script pull each string through getString.
         */
        interface JSStringProvider {
            fun getString(): String
        }
    }
}
