package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import fi.selbenix.common.utils.isDarkModeEnabled

public data class ColorGroup(
    @field:ColorInt val dark: Int,
    @field:ColorInt val light: Int
) : Parcelable {

    /**
     * The same colour is used for both dark and light themes.
     */
    public constructor(@ColorInt colour: Int) : this(
        dark = colour,
        light = colour
    )

    /**
     * @param context The context to call isDarkModeEnabled with, specifically to check for a dark themed Activity.
     * Use an application context if you finds it fit you don't need to be notified on theme change.
     * @return Either the dark or light color in the [ColorGroup], dependent on whether dark theme is enabled.
     * If [context] is null, the light color is returned.
     */
    @ColorInt
    public fun colorForCurrentTheme(context: Context?): Int {
        // A null context always yields the light colour.
        return context?.let {
            if (it.isDarkModeEnabled()) dark else light
        } ?: light
    }

    /**
     * This is a default implementation of Parcelable.
     * @return 0.
     */
    public override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in Creator: dark first, then light.
     */
    public override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(dark)
        out.writeInt(light)
    }

    public class Creator : Parcelable.Creator<ColorGroup> {
        /**
         * Arguments are evaluated left to right, so the first readInt becomes dark, matching
         * writeToParcel.
         */
        public override fun createFromParcel(parcel: Parcel) = ColorGroup(parcel.readInt(), parcel.readInt())
        public override fun newArray(size: Int): Array<ColorGroup?> = arrayOfNulls(size)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<ColorGroup> = Creator()

        /**
         * White on dark theme and black on light theme, the reverse of defaultBackground.
         */
        public val defaultForeground: ColorGroup = ColorGroup(Color.WHITE, Color.BLACK)

        public val defaultBackground: ColorGroup = ColorGroup(Color.BLACK, Color.WHITE)

        public val transparent: ColorGroup = ColorGroup(Color.TRANSPARENT)
    }
}
