/*
 * Keeps bitmaps in an LruCache keyed by string and counts cache hits in Stats. The cache's size
 * and each entry's size are both counted in kilobytes, so the limit is a share of the maximum
 * heap.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import fi.selbenix.common.Log;

/**
 * Decoded page images kept in memory, up to a share of the app's maximum heap; the least recently
 * used go first.
 */
public class ImageCache {

    public static class ImageCacheParams {
        /**
         * Used when setMemCacheSizePercent is never called.
         */
        private float memCacheSizePercent = 0.1f;

        /**
         * The share of the maximum heap, from 0.01 to 0.8.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizePercent = percent;
        }

        int memCacheSizeKb() {
            // Example: 0.1 of a 256 MB maximum heap is 268,435,456 × 0.1 / 1024 ≈ 26,214 KB. The
            // product is computed as a float before rounding to an int.
            return Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Counts of what the cache served and decoded, for debugging.
     */
    public static class Stats {
        /**
         * All three counters change and are read only under this Stats object's lock, so
         * concurrent calls to log don't lose counts.
         */
        private int hits;
        private int decodes;
        private long decodedPixels;

        /**
         * Records one image of width x height: decoded from its file, or served from memory.
         */
        public synchronized void log(int width, int height, boolean decoded, boolean fromMemory, String note, boolean verbose) {
            if (decoded) {
                decodes++;
                // The cast to long before the multiplication keeps a large image's pixel count
                // from overflowing int.
                decodedPixels += (long) width * height;
            }
            if (fromMemory) {
                hits++;
            }
            if (verbose) {
                Log.debug("Image " + width + "x" + height + (note != null ? " " + note : "") + ": " + this);
            }
        }

        public synchronized int getHits() {
            return hits;
        }

        public synchronized int getDecodes() {
            return decodes;
        }

        @Override
        public synchronized String toString() {
            return "hits " + hits + ", decodes " + decodes + ", decoded pixels " + decodedPixels;
        }
    }

    private final LruCache<String, Bitmap> memoryCache;
    private final Stats stats = new Stats();

    public ImageCache(ImageCacheParams params) {
        // At least 1, because LruCache does not accept a maximum size of zero or less.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSizeKb())) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Converts the bitmap's bytes to KB to match the cache size. Example: a 1000×1000
                // bitmap at 4 bytes per pixel is 4,000,000 bytes, so it counts as 3,906. Anything
                // under 1 KB counts as 1.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // A hit moves the key to the most recently used end, so it is evicted last.
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            // Counts a memory hit with the key as the note, without writing to the log.
            stats.log(bitmap.getWidth(), bitmap.getHeight(), false, true, key, false);
        }
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Null keys and bitmaps are ignored, since LruCache.put throws on null. An existing key is
        // replaced.
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    public Stats getStats() {
        return stats;
    }
}
