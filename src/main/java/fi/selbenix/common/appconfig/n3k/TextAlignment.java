/*
 * Alignment names read from JSON, mapped onto Android text-layout settings: a Layout.Alignment, a
 * justification mode and a coarser TextSide. Justified text is laid out as ALIGN_NORMAL together
 * with inter-word justification. Inter-word justification is available only from API level 26 (O);
 * on older versions every constant reports no justification, so justified text falls back to plain
 * normal alignment.
 */
package fi.selbenix.common.appconfig.n3k;

import android.os.Build;
import android.text.Layout;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextAlignment {
    @SerializedName("left")
    LEFT,
    @SerializedName("center")
    CENTER,
    @SerializedName("right")
    RIGHT,
    @SerializedName("justified")
    JUSTIFIED;

    private static final EnumEntries<TextAlignment> ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * ALIGN_NORMAL and ALIGN_OPPOSITE are relative to paragraph direction, so in right-to-left
     * text LEFT places lines on the right and RIGHT on the left.
     */
    public final Layout.Alignment getLayoutAlignment() {
        switch (this) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case CENTER:
                return Layout.Alignment.ALIGN_CENTER;
            case JUSTIFIED:
                return Layout.Alignment.ALIGN_NORMAL;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                // Not reachable for the four constants; it mirrors an exhaustive Kotlin when.
                throw new NoWhenBranchMatchedException();
        }
    }

    public final int getJustificationMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Layout.JUSTIFICATION_MODE_NONE;
        }
        switch (this) {
            case LEFT:
                return Layout.JUSTIFICATION_MODE_NONE;
            case CENTER:
                return Layout.JUSTIFICATION_MODE_NONE;
            case JUSTIFIED:
                return Layout.JUSTIFICATION_MODE_INTER_WORD;
            case RIGHT:
                return Layout.JUSTIFICATION_MODE_NONE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final TextSide getSide() {
        switch (this) {
            case LEFT:
                return TextSide.LEFT;
            case RIGHT:
                return TextSide.RIGHT;
            // Justified text reports CENTER as its side, even though its layout alignment is
            // ALIGN_NORMAL.
            case CENTER:
            case JUSTIFIED:
                return TextSide.CENTER;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static EnumEntries<TextAlignment> getEntries() {
        return ENTRIES;
    }
}
