/*
 * Gson model of one tab group entry, read under its JSON names; the optional fields are null when
 * the entry lacks them.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * A bottom tab bar item from the app config's "tab_groups": a group of tabs shown in a section
 * swiper, the local news feed editor, search or books.
 */
data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: Type,
    @SerializedName("icon") val icon: String,
    @SerializedName("tabs") val tabs: ArrayList<String>?,
    @SerializedName("search_base_url") val searchBaseUrl: String?,
    @SerializedName("books_tabs") val booksTabs: List<String>?,
    @SerializedName("feed_selection_editor_html") val feedSelectionEditorHTMLAsset: String?,
    @SerializedName("feed_selection_no_feeds_html") val feedSelectionNoFeedsHTMLAsset: String?,
) {
    /**
     * Lowercase JSON type strings map to these constants; LocalNews3000Fragment finds its group by
     * name together with EDITABLE_FEED.
     */
    enum class Type {
        @SerializedName("group") GROUP,
        @SerializedName("editable_feed") EDITABLE_FEED,
        @SerializedName("search") SEARCH,
        @SerializedName("books") BOOKS,
    }

    /**
     * False when the group has no tabs list, as well as when the id is not in the list.
     */
    fun hasTabId(tabId: String): Boolean = tabs?.contains(tabId) == true
}
