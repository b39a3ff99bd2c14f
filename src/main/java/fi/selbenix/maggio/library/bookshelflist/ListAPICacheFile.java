/*
 * Stores the cache string in a single file through the Helpers disk routines; delete removes the
 * file and ignores whether the removal succeeded.
 */
package fi.selbenix.maggio.library.bookshelflist;

import fi.selbenix.common.Helpers;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class ListAPICacheFile implements ListAPICachePersistence {
    private final File file;

    public ListAPICacheFile(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
    }

    @Override // fi.selbenix.maggio.library.bookshelflist.ListAPICachePersistence
    public void delete() {
        this.file.delete();
    }

    @Override // fi.selbenix.maggio.library.bookshelflist.ListAPICachePersistence
    public String read() {
        // The result is returned as is; ListAPICache turns a null here into an error.
        return Helpers.loadStringFromDisk(this.file);
    }

    @Override // fi.selbenix.maggio.library.bookshelflist.ListAPICachePersistence
    public void save(String str) {
        Intrinsics.checkNotNullParameter(str, "data");
        Helpers.saveStringToDisk(this.file, str);
    }
}
