/*
 * Gson model of a springboard tab's grid settings. Each field is read under its serialized JSON
 * name and may be absent, so every field is nullable. Because the class is Serializable, the whole
 * config can be written with Java serialization.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A springboard tab's grid from the tab's "springboard_config" (or only its "springboard_tabs"):
 * the products it shows, what each issue's title shows, how issues are grouped and fixed column
 * counts by device size (null: columns follow the width).
 */
data class SpringboardConfig(
    @SerializedName("tabs") val productTags: List<String>?,
    @SerializedName("issue_title") val issueTitle: IssueTitle?,
    @SerializedName("grouping") val grouping: Grouping?,
    @SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int?,
    @SerializedName("columns_compact_landscape") val columnsCompactLandscape: Int?,
    @SerializedName("columns_large_portrait") val columnsLargePortrait: Int?,
    @SerializedName("columns_large_landscape") val columnsLargeLandscape: Int?,
) : Serializable {
    /**
     * JSON strings map to these constants through SerializedName; Gson gives null for a string
     * that matches none of them.
     */
    enum class IssueTitle {
        @SerializedName("product") PRODUCT,
        @SerializedName("title") TITLE,
        @SerializedName("none") NONE,
    }

    enum class Grouping {
        @SerializedName("none") NONE,
        @SerializedName("access") ACCESS,
    }
}
