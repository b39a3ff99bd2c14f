/*
 * Merge settings that are read from JSON by both Jackson and Gson and passed between components as
 * a Parcelable. Every field has a default, so the JSON "{}" gives empty urls, an empty function
 * name and a 10-second timeout. writeToParcel and createFromParcel must keep the same field order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URL

/**
 * A news feed's "merge": extra data from [urls] that the asset pack's JavaScript function
 * [functionAsset] merges into the feed, each download given [timeout] seconds. Read by Jackson
 * (from the feed config) and by Gson (from a tab's news_feed_config); "{}" gives no merge data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class NewsFeedMergeConfiguration(
    @field:JsonProperty("urls") @com.google.gson.annotations.SerializedName("urls")
    val urls: List<URL> = emptyList(),
    @field:JsonProperty("function_asset") @com.google.gson.annotations.SerializedName("function_asset")
    val functionAsset: String = "",
    @field:JsonProperty("timeout") @com.google.gson.annotations.SerializedName("timeout")
    val timeout: Int = 10,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // URLs are written as strings, and the list is written even when it is empty, so the !! in
        // createFromParcel holds for parcels that this class wrote.
        dest.writeStringList(urls.map(URL::toString))
        dest.writeString(functionAsset)
        dest.writeInt(timeout)
    }

    /**
     * Named CREATOR because Android finds a Parcelable's creator by a static field of that name.
     */
    companion object CREATOR : Parcelable.Creator<NewsFeedMergeConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsFeedMergeConfiguration(
            parcel.createStringArrayList()!!.map(::URL),
            parcel.readString()!!,
            parcel.readInt(),
        )

        override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> = arrayOfNulls(size)
    }
}
