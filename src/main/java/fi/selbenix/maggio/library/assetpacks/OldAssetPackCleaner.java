/*
 * Deletes leftover asset packs on the shared filesystem executor. Everything beside the active
 * pack's assets directory is removed except that directory and the one file whose name plus
 * "-assets" equals its name. Errors are logged and never reach the caller.
 */
package fi.selbenix.maggio.library.assetpacks;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

public final class OldAssetPackCleaner {
    private final Executor fsExecutor;

    public OldAssetPackCleaner() {
        this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
    }

    public final void cleanOtherAssetPacks(AssetPack activeAssetPack) {
        String assetsDir = activeAssetPack != null ? activeAssetPack.getAssetsDir() : null;
        // A null pack or a pack without an assets directory schedules nothing.
        if (assetsDir == null) {
            return;
        }
        // Deletes every sibling of the active assets directory except the active one and its pack file
        fsExecutor.execute(() -> {
            try {
                File file = new File(assetsDir);
                String name = file.getName();
                File parentFile = file.getParentFile();
                if (parentFile == null) {
                    return;
                }
                File[] files = parentFile.listFiles();
                // listFiles gives null when the parent is not a readable directory.
                if (files == null) {
                    return;
                }
                for (File file2 : files) {
                    String name2 = file2.getName();
                    if (file2.isDirectory()) {
                        if (!name2.equals(name)) {
                            Helpers.deleteDirectory(file2);
                        }
                    } else if (!(name2 + "-assets").equals(name)) {
                        file2.delete();
                    }
                }
            } catch(Exception ex) {
                Log.error("Unable to clean old asset packs: " + ex);
            }
        });
    }
}
