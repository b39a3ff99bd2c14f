/*
 * Keeps edition cover images as files in one folder, each named by the lower-cased edition UUID.
 * Covers can be read back as raw bytes, as a decoded bitmap, or as their dimensions alone. The
 * constructor schedules a background purge on the file-system executor. That purge deletes the
 * least recently modified files whose ids the keep policy rejects, until the total size fits the
 * limit. A null folder turns saving into a no-op and makes every read return null.
 */
package fi.selbenix.editions.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class EditionsCoverCache {
    private final File cacheFolder;
    private final Executor fsExecutor;
    /**
     * Returning true for an edition id protects its file from the purge, whatever its age.
     */
    private final Function1<? super UUID, Boolean> keepInCachePolicy;
    private final int maxSize;

    public EditionsCoverCache(File cacheFolder, Executor fsExecutor, Function1<? super UUID, Boolean> keepInCachePolicy) {
        Intrinsics.checkNotNullParameter(fsExecutor, "fsExecutor");
        Intrinsics.checkNotNullParameter(keepInCachePolicy, "keepInCachePolicy");
        this.cacheFolder = cacheFolder;
        this.fsExecutor = fsExecutor;
        this.keepInCachePolicy = keepInCachePolicy;
        // The limit is 104857600 bytes, which is 100 × 1024 × 1024, or 100 MiB.
        this.maxSize = 104857600;
        // The purge runs asynchronously, so the constructor returns before it finishes and early
        // reads may still see files that are about to be deleted.
        purge();
    }

    private final void purge() {
        final File cacheFolder = this.cacheFolder;
        if (cacheFolder == null) {
            return;
        }
        this.fsExecutor.execute(() -> purgeOldestCovers(cacheFolder));
    }

    // Deletes the oldest covers not kept by the policy until the cache fits within maxSize.
    private void purgeOldestCovers(File cacheFolder) {
        try {
            File[] files = cacheFolder.listFiles();
            // listFiles gives null when the path is not a readable directory, and nothing is
            // purged then.
            if (files == null) {
                return;
            }
            if (files.length > 1) {
                // Sorting by last-modified time, oldest first, makes the oldest unprotected covers
                // go first.
                ArraysKt.sortWith(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
            }
            long totalSize = 0;
            for (File file : files) {
                totalSize += file.length();
            }
            if (totalSize <= this.maxSize) {
                return;
            }
            // Example: 120 MiB on disk gives an excess of 20 MiB, and unprotected files are
            // removed oldest first until their summed lengths reach at least 20 MiB.
            long excess = totalSize - this.maxSize;
            for (File file : files) {
                if (excess <= 0) {
                    return;
                }
                // A file whose name is not a UUID makes fromString throw, which ends the whole
                // purge in the catch below.
                UUID editionId = UUID.fromString(file.getName());
                Intrinsics.checkNotNull(editionId);
                if (!this.keepInCachePolicy.invoke(editionId).booleanValue()) {
                    // The length is read before the delete, while the file still exists.
                    excess -= file.length();
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Any failure stops the purge and is only logged; the constructor is not affected.
            Log.error(e.getLocalizedMessage());
        }
    }

    public final byte[] coverBytesForEdition(UUID editionId) {
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        File cacheFolder = this.cacheFolder;
        if (cacheFolder == null) {
            return null;
        }
        // Locale.ENGLISH keeps the file name identical to the one saveCoverForEdition writes,
        // whatever the device locale.
        String fileName = editionId.toString().toLowerCase(Locale.ENGLISH);
        try {
            return FilesKt.readBytes(new File(cacheFolder, fileName));
        } catch (Exception e) {
            // Missing or unreadable file, e.g. not saved yet or purged; like the other readers.
            return null;
        }
    }

    public final Bitmap coverForEdition(UUID editionId) {
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        File cacheFolder = this.cacheFolder;
        if (cacheFolder == null) {
            return null;
        }
        String fileName = editionId.toString().toLowerCase(Locale.ENGLISH);
        File coverFile = new File(cacheFolder, fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(coverFile.getAbsolutePath(), options);
    }

    public final IntSize coverSizeForEdition(UUID editionId) {
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        File cacheFolder = this.cacheFolder;
        if (cacheFolder == null) {
            return null;
        }
        String fileName = editionId.toString().toLowerCase(Locale.ENGLISH);
        File coverFile = new File(cacheFolder, fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read and no pixels are allocated, so this is cheap even for
        // large covers.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(coverFile.getAbsolutePath(), options);
        int width = options.outWidth;
        // A missing or undecodable file leaves the reported width and height below 1, which gives
        // null here.
        if (width >= 1) {
            int height = options.outHeight;
            if (height < 1) {
                return null;
            }
            return new IntSize(width, height);
        }
        return null;
    }

    public final void saveCoverForEdition(UUID editionId, byte[] imageBytes) {
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        Intrinsics.checkNotNullParameter(imageBytes, "imageBytes");
        File cacheFolder = this.cacheFolder;
        if (cacheFolder == null) {
            return;
        }
        String fileName = editionId.toString().toLowerCase(Locale.ENGLISH);
        // Saving never checks the size limit; the limit is enforced only by the purge scheduled at
        // construction.
        Helpers.saveBytesToDisk(new File(cacheFolder, fileName), imageBytes);
    }
}
