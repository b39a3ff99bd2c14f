/*
 * Builds file locations for catalog data, issue downloads, covers, news and issue lists under one
 * base directory chosen by a StorageOption. Every public path method resolves that base through
 * storageDir and appends a fixed name. Each returns null when the base is unavailable, so callers
 * must handle null. Only newsCacheFile touches the disk, creating its directory; the others just
 * form paths that may not exist yet.
 */
package fi.selbenix.editions.internal.util;

import android.content.Context;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DataStorage {
    /**
     * The singleton is used only to reach the private storageDir from the static methods.
     */
    public static final DataStorage INSTANCE = new DataStorage();

    private DataStorage() {
    }

    public static final File catalogDatabaseDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageLocation");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "CatalogDB");
    }

    public static final File editionsCoverCacheDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "EditionsCoverCache");
    }

    public static final boolean isUsingSdCardStorageButIsNotAvailable(StorageOption storageOption, Context context) {
        Intrinsics.checkNotNullParameter(storageOption, "storageLocation");
        Intrinsics.checkNotNullParameter(context, "context");
        // True only when EXTERNAL is chosen and no SD card files directory is found, so INTERNAL
        // always gives false.
        boolean usingSdCard = storageOption == StorageOption.EXTERNAL;
        boolean sdCardMissing = StorageOption.sdCardFilesDir(context) == null;
        return usingSdCard && sdCardMissing;
    }

    public static final File issueDownloadDir(Context context, StorageOption storageOption, String issueId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        Intrinsics.checkNotNullParameter(issueId, "issueId");
        File issuesCacheDir = issuesCacheDir(context, storageOption);
        if (issuesCacheDir == null) {
            return null;
        }
        // The issue id becomes a subdirectory of the issues cache, for example filesDir/issues/abc
        // for INTERNAL and id abc. A null cache directory passes through as null.
        return new File(issuesCacheDir, issueId);
    }

    public static final File issuesCacheDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "issues");
    }

    public static final File issuesJsonFile(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageLocation");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "issues.json");
    }

    public static final File maggioNewsDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "maggionews2");
    }

    public static final File maggioRemoteArticlesDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "maggionewsremotearticles");
    }

    public static final File newsCacheFile(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        File file = new File(storageDir, "NewsCache");
        // The directory is created only when missing; if mkdirs fails, the error is logged and
        // null is returned. The database file itself is not created here, only its path inside the
        // directory.
        if (!file.exists() && !file.mkdirs()) {
            Log.error(DataStorage::newsCacheErrorMessage);
            return null;
        }
        return new File(file, "newscache.db");
    }

    private static final String newsCacheErrorMessage() {
        return "Could not create news cache directory";
    }

    /**
     * INTERNAL maps to the app files directory. EXTERNAL maps to a folder named after the package
     * inside the SD card files directory. EXTERNAL without an SD card, and any other option, yield
     * null, which every public caller passes on unchanged.
     */
    private final File storageDir(Context context, StorageOption storageOption) {
        switch (storageOption) {
            case INTERNAL:
                return context.getFilesDir();
            case EXTERNAL: {
                File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
                if (sdCardFilesDir == null) {
                    return null;
                }
                return new File(sdCardFilesDir, context.getPackageName());
            }
            default:
                return null;
        }
    }

    public static final File issuesJsonFile(Context context, String id, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(storageOption, "storageLocation");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        // The id prefixes the shared name, so id 42 gives storageDir/42_issues.json, kept apart
        // from the plain issues.json of the other overload.
        return new File(storageDir, id.concat("_issues.json"));
    }
}
