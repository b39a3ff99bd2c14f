/*
 * Deletes directories recursively through commons-io. deleteDirQuietly runs on the caller's thread
 * and logs an IOException instead of throwing it. The background variants retry on
 * LegacyAsyncTask's worker lambda and pass the final exception to the second lambda, which logs it
 * and then runs the completion. The two-argument variant uses three attempts.
 */
package fi.selbenix.common;

import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Static IO utilities.
 */
public class IOUtils {

    public interface DeleteCompletion {
        void onDeletionCompleted();
    }

    private static final int DEFAULT_DELETE_TRY_COUNT = 3;

    private IOUtils() {
    }

    public static void deleteDirQuietly(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
            Log.verbose("directory deleted: " + dir);
        } catch (IOException e) {
            Log.warn("deleting directory failed, ignoring: " + dir, e);
        }
    }

    public static void deleteDirQuietlyInBackground(File dir, DeleteCompletion deleteCompletion) {
        deleteDirQuietlyInBackground(dir, DEFAULT_DELETE_TRY_COUNT, deleteCompletion);
    }

    public static void deleteDirQuietlyInBackground(File dir, int tryCount, DeleteCompletion deleteCompletion) {
        LegacyAsyncTask.asyncTask(() -> {
            Exception exception = null;

            // The loop has no break, so it always runs tryCount passes, and each success resets
            // exception. With three attempts going fail, success, success, the result is null.
            // With tryCount 0 nothing is attempted, and the completion still runs.
            for (int i = 0; i < tryCount; i++) {
                try {
                    FileUtils.deleteDirectory(dir);
                    Log.verbose("directory deleted: " + dir);
                    exception = null;
                } catch (Exception e) {
                    exception = e;
                    try {
                        // Waits 200 ms after a failed attempt before the next pass.
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        // do nothing
                    }
                }
            }
            return exception;
        }, exception1 -> {
            if (exception1 != null)
                Log.error(exception1);

            // A null completion is allowed and skipped.
            if (deleteCompletion != null)
                deleteCompletion.onDeletionCompleted();

            // The second lambda must return a value, so null is returned.
            return null;
        });
    }
}
