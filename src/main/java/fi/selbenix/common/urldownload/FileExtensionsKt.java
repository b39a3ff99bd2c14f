package fi.selbenix.common.urldownload;

import java.io.File;

import kotlin.LazyKt__LazyKt;

public final class FileExtensionsKt {
    /**
     * True when the path already exists or when mkdirs creates it along with any missing parents.
     */
    public static final boolean ensureDirExists(File file) {
        LazyKt__LazyKt.checkNotNullParameter(file, "<this>");
        return file.exists() || file.mkdirs();
    }
}
