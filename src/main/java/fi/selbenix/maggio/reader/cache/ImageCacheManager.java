/*
 * Registry of ImageCache instances keyed by integer id, two of which are predefined as constants.
 * Each id must be registered once through setUpCache before getCache can return it. An unknown id
 * and a duplicate registration each throw. clearAllCaches clears every registered cache in turn.
 */
package fi.selbenix.maggio.reader.cache;

import android.util.SparseArray;

public class ImageCacheManager {

	public static final int CACHE_ID_THUMBNAILS = 1;
	public static final int CACHE_ID_FULLSIZE = 2;

	private SparseArray<ImageCache> mCaches;

	/**
	 * The count only sizes the initial SparseArray capacity; it does not create any caches.
	 */
	public ImageCacheManager(int preAllocateCount) {
		mCaches = new SparseArray<ImageCache>(preAllocateCount);
	}

	public ImageCache getCache(int id) {
		ImageCache cache = mCaches.get(id);
		if (cache == null) {
			throw new IllegalArgumentException("no such cache: " + id);
		}
		return cache;
	}

	/**
	 * Builds a cache whose memory size is set as a percentage through ImageCacheParams, then
	 * registers it under the same duplicate check.
	 */
	public void setUpCache(int id, float memCacheSizePercent) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
		cacheParams.setMemCacheSizePercent(memCacheSizePercent);
		setUpCache(id, new ImageCache(cacheParams));
	}

	public void setUpCache(int id, ImageCache cache) {
		if (mCaches.get(id) != null) {
			throw new IllegalStateException("cache already exists: " + id);
		} else {
			mCaches.put(id, cache);
		}
	}

	public void clearAllCaches() {
		// Walks by position, mapping each index to its key with keyAt, because SparseArray keys
		// are sparse ids rather than positions.
		for (int i = 0, N = mCaches.size(); i < N; i++) {
			ImageCache cache = mCaches.get(mCaches.keyAt(i));
			cache.clearCache();
		}
	}
}
