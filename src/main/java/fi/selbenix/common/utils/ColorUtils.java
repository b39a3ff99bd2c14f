package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

public class ColorUtils
{
	/**
	 * Creates a color from RGB hex string.
	 * @param hexColor Hexadecimal color string.
	 * @return Android color int, or 0 if there was an error.
	 */
	public static int colorFromRGBHexString(String hexColor)
	{
		// Only exactly six hex digits are accepted, so a leading "#" or an alpha pair gives 0. A
		// parsed color always has alpha 0xFF, so 0 only ever means an error.
		if (hexColor.length() != 6) {
			Log.warn("Hex string is not 6 characters.");
			return 0;
		} else {
			try {
				// Add alpha channel for Android to understand the color
				return Integer.parseInt(hexColor, 16) | 0xFF000000;
			} catch (NumberFormatException e) {
				Log.warn(e);
				return 0;
			}
		}
	}

	public static int argb2abgr(int argb)
	{
		// Swaps the red and blue bytes and keeps green and alpha, e.g. 0x80112233 becomes
		// 0x80332211.
		int r = (argb >> 0) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = (argb >> 16) & 0xff;
		int a = (argb >> 24) & 0xff;
		return b << 0 | g << 8 | r << 16 | a << 24;
	}

	/**
	 * Creates a android.graphics.Color.ARGB from red, blue, green and alpha values
	 */
	public static int colorFromRGBA(double r, double g, double b, double a)
	{
		// Each component must be within 0..1. The products are not masked, so a larger value
		// spills into the next byte. Fractions truncate: 0.5 gives 127.
		return ((int) (r * 255) << 16) |
			((int) (g * 255) << 8) |
			((int) (b * 255)) |
			(((int) (a * 255)) << 24);

	}

	/**
	 * Creates a color from gray scale value between black and white and
	 * an alpha value
	 *
	 * @param w a value between 0 and 1 where 0 is black
	 * @param a a value between 0 and 1 where 0 is totally transparent
	 */
	public static int colorFromWhite(double w, double a)
	{
		// Multiplying by 0x10101 copies the gray byte into blue, green and red, e.g. w=1 gives
		// 255*0x10101 = 0xFFFFFF.
		return (((int) (w * 255)) * 0x10101) |
			(((int)(a * 255)) << 24);
	}

	/**
	 * Calculates the perceived brightness of the given color according to the following formula:
	 * <br> Brightness = (0.2126 * red) + (0.7152 * green) + (0.0722 * blue)
	 *
	 * @return the perceived brightness of the color in the range 0.0f (black) to 1.0f (white).
	 */
	public static double perceivedBrightness(int color)
	{
		// Blue is the low byte and red is bits 16-23, and alpha is ignored. The weights sum to 1,
		// so 0xFFFFFF gives 1.0.
		return ((color        ) & 0xff) / 255.0 * 0.0722 +
			   ((color >>  8  & 0xff) / 255.0 * 0.7152) +
			   ((color >> 16) & 0xff) / 255.0 * 0.2126;
	}
}
