/*
 * Turns a per-client news feed configuration into an Android Parcel and back. The Gson names map
 * the JSON fields, while `articlesDisplayConfiguration` has no JSON name and is mutable.
 * `writeToParcel` writes each field in a fixed order, and the `CREATOR` reads the fields back in
 * that same order. Each nullable nested configuration is preceded by a 0/1 presence flag.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Per-client configuration of a news feed.
 */
data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("ad_slot_identifier") val adSlotIdentifier: String? = null,
    @SerializedName("merge") val mergeConfig: NewsFeedMergeConfiguration? = null,
    @SerializedName("send_authorization_header") val sendAuthorizationHeader: Boolean = false,
    @SerializedName("skip_background_refresh") val skipBackgroundRefresh: Boolean = false,
    /**
     * Optional color and other theming related options.
     */
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(adSlotIdentifier)
        // The flag tells the reader whether a nested body follows. The body is written inline in
        // the same parcel rather than through `writeParcelable`.
        if (mergeConfig == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            mergeConfig.writeToParcel(dest, flags)
        }
        dest.writeInt(if (sendAuthorizationHeader) 1 else 0)
        dest.writeInt(if (skipBackgroundRefresh) 1 else 0)
        if (articlesDisplayConfiguration == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The `!!` is needed because a `var` property can't be smart-cast after the null
            // check.
            articlesDisplayConfiguration!!.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<NewsFeedClientConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration {
            // The reads must match the write order exactly: url, ad slot, merge flag and body, two
            // booleans, then display flag and body. Any change in order shifts every later read.
            return NewsFeedClientConfiguration(
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    NewsFeedMergeConfiguration.CREATOR.createFromParcel(parcel)
                },
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) {
                    null
                } else {
                    NewsArticlesDisplayConfiguration.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
