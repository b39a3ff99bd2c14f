/*
 * Names the two places where downloads can go. sdCardFilesDir scans the app's external files
 * folders for one on removable, mounted storage, and availableStorageOptions adds EXTERNAL only
 * when that scan finds one.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the app keeps its downloads: the app's internal files folder, or its folder on a
 * removable SD card.
 */
public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * The app's files folder on a mounted removable SD card, or null when there is none.
     */
    public static File sdCardFilesDir(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            // An entry is null for storage that is not available right now, so it is skipped; the
            // first removable and mounted folder wins.
            if (dir != null
                    && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                return dir;
            }
        }
        return null;
    }

    /**
     * INTERNAL always, EXTERNAL when an SD card is there.
     */
    public static StorageOption[] availableStorageOptions(Context context) {
        List<StorageOption> options = new ArrayList<>();
        options.add(INTERNAL);
        if (sdCardFilesDir(context) != null) {
            options.add(EXTERNAL);
        }
        // INTERNAL is always first, so an array of one entry means there is no card.
        return options.toArray(new StorageOption[0]);
    }
}
