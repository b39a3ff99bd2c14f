package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode

/**
 * Configuration for the article content browser: its colors, the article counter, the close mode,
 * user zooming and the colors of the "paymeter" view.
 */
data class NewsArticlesDisplayConfiguration(
    /**
     * Background color for the article browsing screen.
     */
    val articleBrowserBackgroundColor: ColorGroup,
    /**
     * Color for tinting elements in the article browsing screen.
     */
    val articleBrowserTintColor: ColorGroup,
    /**
     * Color for foreground elements in the article browsing screen.
     */
    val articleBrowserForegroundColor: ColorGroup,
    /**
     * Color for divider elements in the article browsing screen.
     */
    val articleBrowserDividerColor: ColorGroup,
    /**
     * Should the article counter be shown in the article browsing screen.
     */
    val showArticleCounter: Boolean,
    /**
     * The background color for the paymeter view.
     */
    val paymeterBackgroundColor: ColorGroup,
    /**
     * The text color in the paymeter view.
     */
    val paymeterTextColor: ColorGroup,
    /**
     * Raw name of the [ArticleCloseMode], matched case-insensitively.
     */
    val articleCloseModeRawValue: String,
    /**
     * Should the article view allow the user to zoom.
     */
    val allowWebViewUserZoom: Boolean
) : Parcelable {
    /**
     * Recomputed on every read. The raw value is upper-cased with Kotlin's locale-independent
     * uppercase(), so any casing of a constant name matches. A value with no matching constant
     * throws IllegalArgumentException.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase())

    override fun describeContents() = 0

    /**
     * Field order here is the parcel format. createFromParcel reads in the same order, so both
     * must change together. Booleans are written as ints, 1 for true and 0 for false.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(articleBrowserBackgroundColor, flags)
        dest.writeParcelable(articleBrowserTintColor, flags)
        dest.writeParcelable(articleBrowserForegroundColor, flags)
        dest.writeParcelable(articleBrowserDividerColor, flags)
        dest.writeInt(if (showArticleCounter) 1 else 0)
        dest.writeParcelable(paymeterBackgroundColor, flags)
        dest.writeParcelable(paymeterTextColor, flags)
        dest.writeString(articleCloseModeRawValue)
        dest.writeInt(if (allowWebViewUserZoom) 1 else 0)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            // Each !! holds because writeToParcel only writes non-null values. Any nonzero int
            // reads back as true.
            return NewsArticlesDisplayConfiguration(
                parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                parcel.readInt() != 0,
                parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
