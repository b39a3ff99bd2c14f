/*
 * Carries the product lists and timezone name for the latest-editions screen and packs them into a
 * Parcel so the config can pass through a Bundle. writeToParcel and CREATOR must keep the same
 * field order: three string lists, then one string.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcel
import android.os.Parcelable

data class LatestEditionsFragmentConfig(
    val mainProducts: List<String>,
    val secondaryProducts: List<String>?,
    val publishDateAdditionalSecondaryProducts: List<String>?,
    val publishDateTimezone: String?,
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(mainProducts)
        dest.writeStringList(secondaryProducts)
        dest.writeStringList(publishDateAdditionalSecondaryProducts)
        dest.writeString(publishDateTimezone)
    }

    companion object CREATOR : Parcelable.Creator<LatestEditionsFragmentConfig> {
        /**
         * mainProducts is forced non-null with !!, while the nullable lists and the timezone come
         * back as null when they were written as null.
         */
        override fun createFromParcel(parcel: Parcel) =
            LatestEditionsFragmentConfig(
                mainProducts = parcel.createStringArrayList()!!,
                secondaryProducts = parcel.createStringArrayList(),
                publishDateAdditionalSecondaryProducts = parcel.createStringArrayList(),
                publishDateTimezone = parcel.readString(),
            )

        override fun newArray(size: Int) = arrayOfNulls<LatestEditionsFragmentConfig>(size)
    }
}
