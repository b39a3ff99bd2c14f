/*
 * Implements BookmarksGateway over a REST endpoint, with a preferences cache. bookmarks and
 * isBookmarked read only the stored JSON. load fetches from the server and stores the list,
 * falling back to the stored one on any error. addBookmark and removeBookmark apply their change
 * to the stored list only after a 2xx answer, so the cache follows the server and a failed request
 * leaves it untouched. All callbacks run on the UI scheduler.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import io.reactivex.Single
import java.net.URL

/**
 * The user's edition bookmarks: kept in preferences and synced with the bookmarks server at url.
 * GET url answers the user's bookmarks (a JSON array), POST url adds the bookmark in its body,
 * DELETE url/issue_uuid/page_number removes one. Each request carries the user's authorization
 * (Basic) or sign-in token (Bearer).
 */
class BookmarksProvider(
    private val url: URL,
    appdataNetworking: AppdataNetworking,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile?,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher,
) : BookmarksGateway {
    private val gson = Gson()
    private val requests = URLSingleFactory.make(appdataNetworking)
    /**
     * The key includes the URL, so each bookmarks server has its own stored list.
     */
    private val storeKey = "fi.selbenix.maggio.library.bookmarks:$url"

    /** The bookmarks as last synced; null before the first sync. */
    val bookmarks: List<Bookmark>?
        get() = preferences.getString(storeKey, null)?.let(::parse)

    private fun parse(json: String): List<Bookmark>? =
        runCatching { gson.fromJson<List<Bookmark>>(json, object : TypeToken<List<Bookmark>>() {}.type) }.getOrNull()

    private fun store(list: List<Bookmark>) {
        preferences.edit().putString(storeKey, gson.toJson(list)).apply()
    }

    fun refresh() {
        // The result is not used; the call only refreshes the stored list.
        load { }
    }

    /** Gives the server's bookmarks, or the stored ones when the server cannot be reached (null if none). */
    fun load(completion: (List<Bookmark>?) -> Unit) {
        send(URLDownload.RequestMethod.GET, url, null)
            .map { body -> parse(body) ?: throw IllegalStateException("Bad bookmarks data") }
            .observeOn(UiScheduler.scheduler)
            .subscribe({ list ->
                store(list)
                completion(list)
            }, { error ->
                Log.warn("Bookmarks not synced: $error")
                // Falls back to the stored list, which is null if no sync has succeeded.
                completion(bookmarks)
            })
    }

    override fun isBookmarked(issueId: String, pageNumber: Int): Boolean =
        bookmarks.orEmpty().any { it.issueUuid == issueId && it.pageNumber == pageNumber }

    override fun addBookmark(issueId: String, pageNumber: Int, description: String, callback: BookmarksGateway.Callback) {
        val bookmark = Bookmark(description, issueId, pageNumber, null)
        change(send(URLDownload.RequestMethod.POST, url, gson.toJson(bookmark)), callback) { list ->
            list.filter { it != bookmark } + bookmark
        }
    }

    override fun removeBookmark(issueId: String, pageNumber: Int, callback: BookmarksGateway.Callback) {
        // Uri.appendPath encodes each segment. For example, base /bookmarks with issue abc and
        // page 12 gives /bookmarks/abc/12.
        val itemUrl = URL(Uri.parse(url.toString()).buildUpon().appendPath(issueId).appendPath(pageNumber.toString()).build().toString())
        change(send(URLDownload.RequestMethod.DELETE, itemUrl, null), callback) { list ->
            list.filterNot { it.issueUuid == issueId && it.pageNumber == pageNumber }
        }
    }

    /** Once the server has taken the change, the stored list takes it too. */
    private fun change(request: Single<String>, callback: BookmarksGateway.Callback, update: (List<Bookmark>) -> List<Bookmark>) {
        request
            .observeOn(UiScheduler.scheduler)
            .subscribe({
                // The stored list is read when the answer arrives, so changes stored in the
                // meantime are kept.
                store(update(bookmarks.orEmpty()))
                callback.onResult(true)
            }, { error ->
                Log.warn("Bookmark not changed: $error")
                callback.onResult(false)
            })
    }

    private fun send(method: URLDownload.RequestMethod, url: URL, body: String?): Single<String> {
        // A reader signed in with a token (not a user name and password) sends the token.
        val authorization = userProfile?.authorization ?: userProfile?.distfreeToken?.let { "Bearer $it" }
        val headers = authorization?.let { mapOf("Authorization" to it) }
        // A body is sent, as JSON, only when given; GET and DELETE go without one.
        val request = URLDownloadRequest(url, method, headers, null, false, body?.let { ContentType.JSON }, body?.toByteArray())
        return requests.makeMemorySingle(request).flatMap { response ->
            if (response.statusCode in 200..299) {
                Single.just(response.bytes.toString(Charsets.UTF_8))
            } else {
                Single.error(IllegalStateException("Bookmarks server answered ${response.statusCode}"))
            }
        }
    }
}
