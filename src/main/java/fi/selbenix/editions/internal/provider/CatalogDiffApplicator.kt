/*
 * Applies an incremental diff to a catalog held as JSON text and delivers the patched text through
 * a Single. applyDiffToCatalog parses the catalog and checks that its issues_hash equals the hash
 * the diff was built from. It then passes the issues array and the diff's operations to applyDiff,
 * which runs them in order, inserting or removing entries after bounds and guid checks. The first
 * failing step makes applyDiff return null and the Single reject; apart from a missing
 * issues_hash, each failure also sends an error report with the hashes, download URL and response
 * headers. On success the new hash and issues replace the old ones.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.rx.Singles
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys of the data maps attached to the error reports sent below.
 */
private const val INDEX = "INDEX"

private const val DIFF_PREVIOUS_HASH = "DIFF_PREVIOUS_HASH"

private const val ISSUES_COUNT = "ISSUES_COUNT"

private const val EXCEPTION = "EXCEPTION"

private const val CURRENT_HASH = "CURRENT_HASH"

private const val EXISTING_ISSUE_UUID = "EXISTING_ISSUE_UUID"

private const val DIFF_OPERATION_ISSUE_UUID = "DIFF_OPERATION_ISSUE_UUID"

private const val URL = "URL"

private const val DIFF_HASH = "DIFF_HASH"

private const val RESPONSE_HEADERS = "RESPONSE_HEADERS"

/**
 * Exceptions from parsing or from applyDiff are caught inside the closure, reported and turned
 * into a rejection, so failures reach the caller through the Single.
 */
fun applyDiffToCatalog(catalogData: String, download: URLDownload?, diff: CatalogDiff): Single<String> {
    return Singles.fromClosure { fullfil, reject ->
        val url = download?.url?.toString() ?: "not_found"
        val responseHeaders = download?.responseHeaders ?: emptyMap()
        try {
            val catalog = JSONObject(catalogData)
            if (!catalog.has("issues_hash")) {
                // A missing issues_hash is rejected without an error report, unlike the other
                // failures.
                reject(Exception("catalog doesn't have issues hash"))
                return@fromClosure
            }

            val currentHash = catalog.getString("issues_hash")
            // Example: a catalog at hash A accepts a diff from A to B but rejects one from C to B,
            // because the diff's indices describe a different issue list.
            if (currentHash != diff.previousIssuesHash) {
                RichieErrorReporting.sendErrorReport(
                        message = "Existing diff hash doesn't match previous hash",
                        group = "Catalog Diff",
                        data = mapOf(
                                CURRENT_HASH to currentHash,
                                DIFF_HASH to diff.issuesHash,
                                DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                                URL to url,
                                RESPONSE_HEADERS to responseHeaders,
                        ),
                )
                reject(Exception("Existing diff hash '$currentHash' doesn't match previous hash '${diff.previousIssuesHash}' from response"))
                return@fromClosure
            }

            // A catalog without an issues array is patched as an empty one, so an add at index 0
            // succeeds but any remove is out of bounds.
            val issues = catalog.optJSONArray("issues") ?: JSONArray()
            val patchedIssues = applyDiff(issues, diff.diff, currentHash, diff, url, responseHeaders)
            // applyDiff has already reported whichever step failed, so only the rejection remains
            // here.
            if (patchedIssues == null) {
                reject(Exception("unable to apply diff"))
                return@fromClosure
            }

            // The hash is written only after every operation succeeded; the next diff must then
            // name this issuesHash as its previous hash.
            catalog.put("issues_hash", diff.issuesHash)
            catalog.put("issues", patchedIssues)
            fullfil(catalog.toString())
        } catch (e: Exception) {
            // This report leaves out the current hash, which may not have been read when the
            // exception was thrown, and it covers exceptions escaping applyDiff, such as a
            // negative remove index.
            RichieErrorReporting.sendErrorReport(
                    message = "Exception applying diff",
                    group = "Catalog Diff",
                    data = mapOf(
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            EXCEPTION to e,
                    ),
            )
            reject(e)
        }
    }
}

/**
 * Runs the operations in array order, so each index refers to the array as left by the operations
 * before it. On the first failing step it sends a report and returns null, and the steps already
 * done stay applied to the caller's array.
 */
private fun applyDiff(issues: JSONArray, diff: Array<DiffOperation>, currentHash: String, catalogDiff: CatalogDiff, url: String, responseHeaders: Map<String, Any>): JSONArray? {
    // An alias of issues rather than a copy; the catalog object keeps pointing at this array while
    // it is patched.
    val patchedIssues = issues
    for (diffOperation in diff) {
        // Operation types other than ADD and REMOVE fall into the empty else branch and change
        // nothing.
        when (diffOperation.operation) {
            DiffOperationType.ADD -> {
                val index = diffOperation.index
                // An add may target any index up to the current length, where it appends: with 3
                // issues, index 3 is accepted and index 4 is reported and fails.
                if (patchedIssues.length() < index) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Diff add operation out of bounds",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                                    INDEX to index,
                                    ISSUES_COUNT to patchedIssues.length(),
                            ),
                    )

                    return null
                }

                // The issue arrives as raw JSON text and is parsed only inside the try below, so
                // malformed text ends in the add-failed report.
                val issue = diffOperation.issue
                if (issue == null) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Diff add operation doesn't have an issue",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                            ),
                    )

                    return null
                }

                // Exceptions from insert, such as one thrown for a negative index, are caught here
                // too.
                try {
                    patchedIssues.insert(index, JSONObject(issue))
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Diff add operation failed",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                                    INDEX to index,
                                    ISSUES_COUNT to patchedIssues.length(),
                            ),
                    )

                    return null
                }
            }
            DiffOperationType.REMOVE -> {
                val index = diffOperation.index
                // Removal needs an existing entry: with 3 issues, index 2 is the last valid one
                // and 3 fails. A negative index passes this check, and getJSONObject then throws
                // to the caller's catch.
                if (patchedIssues.length() <= index) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Diff remove operation out of bounds",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                                    INDEX to index,
                                    ISSUES_COUNT to patchedIssues.length(),
                            ),
                    )

                    return null
                }

                // Throws if the entry isn't a JSON object; this function does not catch that
                // exception.
                val catalogIssue = patchedIssues.getJSONObject(index)
                val uuidStr = catalogIssue.optString("guid")
                if (uuidStr == null) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Diff remove operation doesn't have a guid",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                            ),
                    )

                    return null
                }

                val uuid: UUID
                try {
                    // A guid that is not in UUID form makes fromString throw, which ends the diff
                    // with a report.
                    uuid = UUID.fromString(uuidStr)
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Unable to parse guid from diff remove operation",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                            ),
                    )

                    return null
                }

                // Besides the index, the entry's guid must equal the operation's, so a diff that
                // has drifted from the catalog can't remove the wrong issue.
                if (uuid != diffOperation.uuid) {
                    RichieErrorReporting.sendErrorReport(
                            message = "Diff remove doesn't match uuid",
                            group = "Catalog Diff",
                            data = mapOf(
                                    CURRENT_HASH to currentHash,
                                    DIFF_HASH to catalogDiff.issuesHash,
                                    DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                    URL to url,
                                    RESPONSE_HEADERS to responseHeaders,
                                    EXISTING_ISSUE_UUID to catalogIssue,
                                    DIFF_OPERATION_ISSUE_UUID to diffOperation.uuid,
                            ),
                    )

                    return null
                }

                // Entries after index shift left by one for the operations that follow.
                patchedIssues.remove(index)
            }
            else -> {}
        }
    }

    return patchedIssues
}

// Shifts the elements from index onwards one step right, then stores obj at index.
private fun JSONArray.insert(index: Int, obj: JSONObject) {
    // Example: with length 3 and index 1, i runs 3 then 2, copying element 2 to 3 and element 1 to
    // 2, and then obj is stored at 1. When index equals length the loop doesn't run and obj is
    // appended.
    for (i in this.length() downTo index + 1) {
        this.put(i, this.get(i - 1))
    }
    this.put(index, obj)
}

/**
 * Builds a new array with every element except the one at index and leaves the receiver unchanged;
 * an index outside 0 until length copies all elements.
 */
private fun JSONArray.remove(index: Int): JSONArray {
    val result = JSONArray()
    for (i in 0 until this.length()) {
        if (i == index) continue

        result.put(get(i))
    }
    return result
}
