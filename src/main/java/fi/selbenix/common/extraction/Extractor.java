/*
 * Extractor unpacks an archive entry by entry into a FileReceiver, and subclasses supply the
 * archive format through getCompressedStream. extract fires the listener's onStart, runs
 * extractInternal, then fires onComplete with the result. For each entry, directories go to
 * foundDirectory, and files that pass shouldExtractFile go through beginReceivingFile, repeated
 * takeEphemeralFileData chunks and endReceivingFile. FileSystemFileReceiver writes each file to a
 * temp file next to its target and renames it when the file is complete, so its per-file state
 * must be begun and ended in that order.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * Sets both the chunk size read per call in extractInternal and the BufferedOutputStream
     * buffer size in FileSystemFileReceiver.
     */
    private static final int BUFFER_MAX = 8192;
    /**
     * Optional; every notify helper checks it for null, so with no listener every file is
     * extracted and no callbacks run.
     */
    private Listener mListener;

    public static abstract class CompressedEntry {
        /**
         * Takes the text after the last platform separator. For example, "a/b/c.txt" gives "c.txt"
         * where the separator is '/'. A path with no separator is returned whole.
         */
        public String getFileName() {
            String relativePath = getRelativePath();
            int lastIndexOf = relativePath.lastIndexOf(File.separatorChar);
            if (lastIndexOf == -1) {
                return relativePath;
            }
            return relativePath.substring(lastIndexOf + 1);
        }

        public abstract String getRelativePath();

        public abstract long getSize();

        public abstract boolean isDirectory();
    }

    public static abstract class CompressedInputStream implements Closeable {
        /**
         * The argument is not stored here; each subclass wraps the stream itself.
         */
        public CompressedInputStream(InputStream inputStream) {
        }

        public abstract void close() throws IOException;

        public abstract CompressedEntry getNextEntry() throws IOException;

        /**
         * Must return -1 at the end of the current entry; extractInternal's copy loop depends on
         * that to finish a file.
         */
        public abstract int read(byte[] buffer, int offset, int length) throws IOException;
    }

    public static class FileSystemFileReceiver implements FileReceiver {
        final File mDestinationBaseDir;
        /**
         * These three fields are non-null only between beginReceivingFile and endReceivingFile;
         * the assertions in each method check this per-file state.
         */
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;
        File mTempFile = null;

        public FileSystemFileReceiver(File file) {
            this.mDestinationBaseDir = file;
        }

        /**
         * Returns true when the path already exists, even as a regular file, or when mkdirs
         * succeeds.
         */
        private static boolean createDirectoriesIfNeeded(File file) {
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return false;
                }
                return true;
            }
            return true;
        }

        // Rejects entries whose path escapes the destination directory (e.g. "../").
        private boolean isInsideDestination(File file) {
            try {
                String basePath = this.mDestinationBaseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // The appended separator stops a sibling such as "/out2" from matching base
                // "/out". Canonicalizing resolves "..", so with base "/out" the entry "../x"
                // becomes "/x" and is refused.
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                // A path that cannot be canonicalized is treated as outside.
                return false;
            }
        }

        public boolean beginReceivingFile(String relativePath) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            // The path check runs before any field is set, so a refused entry leaves the receiver
            // ready for the next call.
            File destinationFile = new File(this.mDestinationBaseDir, relativePath);
            if (!isInsideDestination(destinationFile)) {
                Log.error("Entry is outside the destination directory: " + relativePath);
                return false;
            }
            this.mDestinationFile = destinationFile;
            File parentFile = this.mDestinationFile.getParentFile();
            if (!createDirectoriesIfNeeded(parentFile)) {
                Log.error("Could not create directory: " + parentFile.getAbsolutePath());
                return false;
            }
            try {
                // The temp file is created in the target's own directory, so the final rename
                // stays within one directory. With a null suffix, the name is e.g. "data.bin-"
                // plus a generated part and ".tmp".
                this.mTempFile = File.createTempFile(this.mDestinationFile.getName() + "-", null, parentFile);
                this.mFileOutputStream = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(this.mTempFile), this.mTempFile), BUFFER_MAX);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }
        }

        public boolean endReceivingFile() {
            Assertions.assertTrue(this.mFileOutputStream != null);
            Assertions.assertTrue(this.mDestinationFile != null);
            try {
                // Closing flushes the buffered bytes. On failure, the partial temp file is deleted
                // and all per-file state is cleared.
                this.mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't close temp file", e);
                this.mTempFile.delete();
                this.mTempFile = null;
                this.mDestinationFile = null;
                this.mFileOutputStream = null;
                return false;
            }
            // Any existing file at the target is removed first, so the rename replaces an older
            // copy.
            this.mDestinationFile.delete();
            File tempFile = this.mTempFile;
            File destinationFile = this.mDestinationFile;
            // State is cleared before the rename, so the next entry can begin whether or not the
            // rename succeeds.
            this.mTempFile = null;
            this.mDestinationFile = null;
            this.mFileOutputStream = null;
            if (tempFile == null || tempFile.renameTo(destinationFile)) {
                return true;
            }
            Log.error("failed to rename " + tempFile + " -> " + destinationFile + ", exiting extractInternal");
            return false;
        }

        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            File file = new File(this.mDestinationBaseDir, relativePath);
            if (!isInsideDestination(file)) {
                Log.error("Entry is outside the destination directory: " + relativePath);
                return false;
            }
            if (file.exists() || file.mkdirs()) {
                return true;
            }
            Log.error("Couldn't create destination directory for file: " + file);
            return false;
        }

        public boolean prepareReceiving() {
            // A regular file at the base path is refused; otherwise the directory is created if
            // missing.
            if (this.mDestinationBaseDir.exists() && this.mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + this.mDestinationBaseDir);
                return false;
            } else if (this.mDestinationBaseDir.exists() || this.mDestinationBaseDir.mkdirs()) {
                Log.debug("Extracting to " + this.mDestinationBaseDir);
                return true;
            } else {
                Log.error("Couldn't create destination directory at " + this.mDestinationBaseDir);
                return false;
            }
        }

        /**
         * The caller reuses buffer for its next read, so the bytes must be consumed before this
         * returns.
         */
        public boolean takeEphemeralFileData(byte[] buffer, int offset, int length) {
            Assertions.assertTrue(this.mFileOutputStream != null);
            try {
                this.mFileOutputStream.write(buffer, offset, length);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }
        }
    }

    /**
     * Call order: prepareReceiving once, then for each entry either foundDirectory or
     * beginReceivingFile, any number of takeEphemeralFileData calls and endReceivingFile. A false
     * return from any method stops extraction.
     */
    public interface FileReceiver {
        boolean beginReceivingFile(String relativePath);

        boolean endReceivingFile();

        boolean foundDirectory(String relativePath);

        boolean prepareReceiving();

        boolean takeEphemeralFileData(byte[] buffer, int offset, int length);
    }

    /**
     * All callbacks are no-ops by default, and shouldExtractFile accepts every file.
     */
    public static abstract class Listener {
        public void onComplete(Extractor extractor, boolean success) {
        }

        public void onExtractedFile(String relativePath) {
        }

        public void onStart() {
        }

        public boolean shouldExtractFile(String relativePath, long size) {
            return true;
        }
    }

    private boolean extractInternal(InputStream inputStream, FileReceiver fileReceiver) {
        if (!fileReceiver.prepareReceiving()) {
            return false;
        }
        // The archive wrapper is only created after prepareReceiving succeeds.
        CompressedInputStream compressedStream = getCompressedStream(inputStream);
        boolean success = true;
        // Entries are processed until the stream ends or one step fails; the first failure stops
        // all remaining entries.
        while (success) {
            try {
                CompressedEntry nextEntry = compressedStream.getNextEntry();
                if (nextEntry == null) {
                    Log.verbose("no more entries in stream");
                    // Reaching the end of the stream counts as success.
                    success = true;
                    break;
                } else {
                    String relativePath = nextEntry.getRelativePath();
                    if (!nextEntry.isDirectory()) {
                        if (shouldExtractFileEntry(nextEntry)) {
                            Log.debug("Extracting file '" + nextEntry.getRelativePath() + "'.");
                            if (!fileReceiver.beginReceivingFile(relativePath)) {
                                success = false;
                            } else {
                                // One buffer per file, reused for every chunk of that file.
                                byte[] buffer = new byte[BUFFER_MAX];
                                int bytesRead = 0;
                                while (true) {
                                    // read works within the current entry only, so -1 marks the
                                    // end of this file, not of the archive.
                                    bytesRead = compressedStream.read(buffer, 0, BUFFER_MAX);
                                    if (bytesRead == -1) {
                                        break;
                                    } else if (!fileReceiver.takeEphemeralFileData(buffer, 0, bytesRead)) {
                                        success = false;
                                        break;
                                    }
                                }
                                // endReceivingFile runs only if every chunk was written, and the
                                // listener hears of the file only after it was finalized.
                                if (success && (success = fileReceiver.endReceivingFile())) {
                                    notifyListenerOnExtractedFile(relativePath);
                                }
                            }
                        } else {
                            // Unread data of a skipped entry is passed over by the next
                            // getNextEntry call.
                            Log.debug("Skipping file '" + nextEntry.getRelativePath() + "'.");
                        }
                    } else {
                        success = fileReceiver.foundDirectory(relativePath);
                    }
                }
            } catch (IOException e) {
                // An IOException from reading or seeking ends the loop with failure.
                Log.error("Extract failed: " + e.getMessage(), e);
                success = false;
            } catch (Throwable th) {
                // Any other throwable closes the wrapper and propagates, so extract's onComplete
                // is not called in that case.
                IOUtils.closeQuietly(compressedStream);
                throw th;
            }
        }
        // Closing the wrapper also closes the input stream it wraps.
        IOUtils.closeQuietly(compressedStream);
        return success;
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean success) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onComplete(extractor, success);
        }
    }

    private void notifyListenerOnExtractedFile(String relativePath) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onExtractedFile(relativePath);
        }
    }

    private void notifyListenerOnStart() {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onStart();
        }
    }

    private boolean shouldExtractFileEntry(CompressedEntry compressedEntry) {
        Listener listener = this.mListener;
        if (listener != null) {
            // Size comes from the archive metadata and may be -1 when the archive does not record
            // it.
            return listener.shouldExtractFile(compressedEntry.getRelativePath(), compressedEntry.getSize());
        }
        return true;
    }

    public boolean extract(File archive, File destinationDir) {
        try {
            // Opening the file is wrapped in Sentry file instrumentation. A missing file raises an
            // IOException here, so the result is false and neither onStart nor onComplete fires.
            return extract(SentryFileInputStream.Factory.create(new FileInputStream(archive), archive), destinationDir);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
    }

    public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

    public boolean extract(InputStream inputStream, File destinationDir) {
        // Uses the default receiver, which writes entries under destinationDir on the file system.
        return extract(inputStream, new FileSystemFileReceiver(destinationDir));
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * onStart fires before any entry is read, and onComplete receives the same result that is
     * returned.
     */
    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        notifyListenerOnStart();
        boolean success = extractInternal(inputStream, fileReceiver);
        notifyListenerOnComplete(this, success);
        return success;
    }
}
