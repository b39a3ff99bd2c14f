/*
 * Makes sure a directory path exists, creating any missing parents. It returns true if the path
 * already existed or was created.
 */
package fi.selbenix.common.urldownload;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FileExtensionsKt {
    public static final boolean ensureDirExists(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        return file.exists() || file.mkdirs();
    }
}
