/*
 * Carries two group names read from JSON and passes them between Android components as a
 * Parcelable.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ProductAccessGroupDisplay(
    @SerializedName("accessible_group_name") val accessibleGroupName: String,
    @SerializedName("inaccessible_group_name") val inaccessibleGroupName: String
) : Parcelable {
    /**
     * Reads strings in the same order writeToParcel writes them. A null string throws at the !!
     * operator.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessibleGroupName)
        parcel.writeString(inaccessibleGroupName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform uses this to rebuild single instances and arrays from parcels.
     */
    companion object CREATOR : Parcelable.Creator<ProductAccessGroupDisplay> {
        override fun createFromParcel(parcel: Parcel): ProductAccessGroupDisplay {
            return ProductAccessGroupDisplay(parcel)
        }

        override fun newArray(size: Int): Array<ProductAccessGroupDisplay?> {
            return arrayOfNulls(size)
        }
    }
}
