/*
 * Holds a page bookmark that Gson reads from snake_case JSON keys. Equality and hashing look only
 * at the issue and the page, so two bookmarks of one page match even if the description or
 * thumbnail differ.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

data class Bookmark(
    @SerializedName("description")
    val description: String,
    @SerializedName("issue_uuid")
    val issueUuid: String,
    @SerializedName("page_number")
    val pageNumber: Int,
    @SerializedName("thumbnail_url")
    val thumbnailUrl: URL?
) {
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other is Bookmark) {
            if (issueUuid == other.issueUuid &&
                pageNumber == other.pageNumber) {
                return true
            }
        }

        return false
    }

    // Must agree with equals, which only compares the issue and the page
    override fun hashCode(): Int {
        // For example, an issue hash of 10 and page 3 give 313.
        return issueUuid.hashCode() * 31 + pageNumber
    }
}
