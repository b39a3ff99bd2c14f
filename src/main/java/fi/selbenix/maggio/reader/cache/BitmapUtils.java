/*
 * Helpers for decoding bitmaps from files at reduced size, as a sub-rectangle, or as dimensions
 * only. The full-image and region decoders each record a log entry in the passed ImageCache's
 * stats after decoding. The sampled decode reads the image bounds first, then picks a power-of-two
 * inSampleSize with calculateInSampleSize, then decodes for real with the same options object.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.io.IOException;

public class BitmapUtils {

	private BitmapUtils() {
		// No instances.
	}

	/**
	 * Shorthand for the four-argument form with the extra pixel-count reduction switched off.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return calculateInSampleSize(options, reqWidth, reqHeight, false);
	}

	/**
	 * Reads the source size from options.outWidth/outHeight, so the options must already hold
	 * decoded bounds. The result is 1 or a power of two.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean sqrt2) {
		int height = options.outHeight;
		int width = options.outWidth;
		int sampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Doubles while both half-dimensions stay above the request, so both decoded sides
			// stay at or above the requested size. Example: 4000x3000 with a 500x500 request gives
			// halves 2000x1500 and stops at 4, since 2000/4 is not above 500.
			while ((halfHeight / sampleSize) > reqHeight
					&& (halfWidth / sampleSize) > reqWidth) {
				sampleSize *= 2;
			}

			// Optional second pass that keeps doubling until the pixel count, divided once by the
			// sample size, is within twice the requested area. Continuing the example:
			// 12,000,000/4 = 3,000,000 against 500,000 doubles to 8, 16 and then 32, where 375,000
			// ends the loop.
			if (sqrt2) {
				long totalPixels = width * height / sampleSize;
				final long totalScaled = reqWidth * reqHeight * 2;
				while (totalPixels > totalScaled) {
					sampleSize *= 2;
					totalPixels /= 2;
				}
			}
		}
		return sampleSize;
	}

	/**
	 * A caller-supplied options object is reused and left with inSampleSize set and
	 * inJustDecodeBounds false. The cache argument is dereferenced unconditionally, so it must be
	 * non-null.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache, BitmapFactory.Options inOptions) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options;
		if( inOptions != null ) {
			options = inOptions;
		} else {
			options = new BitmapFactory.Options();
		}
		// Bounds-only pass: fills outWidth/outHeight without allocating pixels, which
		// calculateInSampleSize needs before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options );

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap ret = BitmapFactory.decodeFile(filename, options);
		cache.getStats().log(reqWidth, reqHeight, true, false, null, false);
		return ret;
	}

	/**
	 * Decodes only the given rectangle at full resolution (sample size 1) in RGB_565. IOException
	 * comes from opening the region decoder on the file.
	 */
	public static Bitmap decodeBitmapRegionFromFile(String filename, Rect rect, ImageCache cache) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 1;
		options.outWidth = rect.width();
		options.outHeight = rect.height();
		BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(filename, false);
		Bitmap ret = regionDecoder.decodeRegion(rect, options);
		cache.getStats().log(rect.width(), rect.height(), true, false, null, false);
		return ret;
	}

	/**
	 * Bounds-only decode that returns just the width and height, without loading pixel data.
	 */
	public static IntSize decodeSizeFromBitmapFile(String filename) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options );
		return new IntSize(options.outWidth, options.outHeight);
	}
}
