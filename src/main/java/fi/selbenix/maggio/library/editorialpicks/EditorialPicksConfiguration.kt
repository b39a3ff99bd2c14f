/*
 * Carries the picks feed address between Android components by writing it to a Parcel as a string
 * and rebuilding the URL on read; a null address stays null both ways.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

/** A springboard tab's "editorial_picks": the address of the picks feed shown under the issues. */
data class EditorialPicksConfiguration(
    @SerializedName("url") val url: URL?,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url?.toString())
    }

    /**
     * Named CREATOR, the companion becomes the static field Android looks up to rebuild parcels.
     */
    companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(parcel: Parcel) =
            EditorialPicksConfiguration(parcel.readString()?.let(::URL))

        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> = arrayOfNulls(size)
    }
}
