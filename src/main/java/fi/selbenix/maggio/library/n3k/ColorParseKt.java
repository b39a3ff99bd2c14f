/*
 * Parses hex color strings with no prefix character into a Color with channels scaled to 0..1, in
 * r, g, b, a order. parseColor picks a parser by length, 3, 4, 6 or 8, and any other length gives
 * null. Each parser logs and returns null, rather than throwing, on a wrong length or a non-hex
 * digit. In the short forms each digit d is doubled to d*16+d, so "f" becomes 255 and "8" becomes
 * 136.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.Color;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class ColorParseKt {

    /**
     * Three single-digit channels; alpha is fixed at 1.0.
     */
    public static final Color parse3Color(String input) {
        try {
            // The exception is caught below, so a wrong length is logged and returns null; a null
            // input fails the same way.
            if (!(input.length() == 3)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }

            // IntRange bounds are inclusive, so 0..0 takes exactly one character.
            String substring = StringsKt.substring(input, new IntRange(0, 0));
            kotlin.text.CharsKt.checkRadix(16);
            // Upper and lower case hex digits both parse; any other character throws
            // NumberFormatException, which the catch turns into null.
            int r = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(1, 1));
            kotlin.text.CharsKt.checkRadix(16);
            int g = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(2, 2));
            kotlin.text.CharsKt.checkRadix(16);
            int b = Integer.parseInt(substring, 16);

            // Example: "f80" gives r = 255/255 = 1.0, g = 136/255 ≈ 0.533 and b = 0.
            return new Color((r * 16 + r) / 255.0, (g * 16 + g) / 255.0, (b * 16 + b) / 255.0, 1.0);
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * Four single-digit channels with alpha as the last digit.
     */
    public static final Color parse4Color(String input) {
        try {
            if (!(input.length() == 4)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }

            String substring = StringsKt.substring(input, new IntRange(0, 0));
            kotlin.text.CharsKt.checkRadix(16);
            int r = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(1, 1));
            kotlin.text.CharsKt.checkRadix(16);
            int g = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(2, 2));
            kotlin.text.CharsKt.checkRadix(16);
            int b = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(3, 3));
            kotlin.text.CharsKt.checkRadix(16);
            int a = Integer.parseInt(substring, 16);

            // Example: "f808" gives 1.0, ≈0.533, 0 and alpha 136/255 ≈ 0.533.
            return new Color((r * 16 + r) / 255.0, (g * 16 + g) / 255.0, (b * 16 + b) / 255.0, (a * 16 + a) / 255.0);
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * Two digits per channel; alpha is fixed at 1.0.
     */
    public static final Color parse6Color(String input) {
        try {
            if (!(input.length() == 6)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }

            // 0..1 is inclusive, so each channel reads two characters.
            String substring = StringsKt.substring(input, new IntRange(0, 1));
            kotlin.text.CharsKt.checkRadix(16);
            int r = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(2, 3));
            kotlin.text.CharsKt.checkRadix(16);
            int g = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(4, 5));
            kotlin.text.CharsKt.checkRadix(16);
            int b = Integer.parseInt(substring, 16);

            // Example: "ff8000" gives 1.0, 128/255 ≈ 0.502, 0 and alpha 1.0.
            return new Color(r / 255.0, g / 255.0, b / 255.0, 1.0);
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * Two digits per channel with alpha in the last pair.
     */
    public static final Color parse8Color(String input) {
        try {
            if (!(input.length() == 8)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }

            String substring = StringsKt.substring(input, new IntRange(0, 1));
            kotlin.text.CharsKt.checkRadix(16);
            int r = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(2, 3));
            kotlin.text.CharsKt.checkRadix(16);
            int g = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(4, 5));
            kotlin.text.CharsKt.checkRadix(16);
            int b = Integer.parseInt(substring, 16);

            substring = StringsKt.substring(input, new IntRange(6, 7));
            kotlin.text.CharsKt.checkRadix(16);
            int a = Integer.parseInt(substring, 16);

            // Example: "00000080" gives black with alpha 128/255 ≈ 0.502.
            return new Color(r / 255.0, g / 255.0, b / 255.0, a / 255.0);
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * The length is read outside any try, so a null input throws here instead of returning null.
     */
    public static final Color parseColor(String input) {
        return switch (input.length()) {
            case 3 -> parse3Color(input);
            case 4 -> parse4Color(input);
            case 6 -> parse6Color(input);
            case 8 -> parse8Color(input);
            default -> null;
        };
    }
}
