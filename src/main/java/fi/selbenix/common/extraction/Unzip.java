/*
 * Unzip adapts java.util.zip.ZipInputStream to Extractor. Entries are read sequentially from a
 * buffered stream, and each entry's bytes are read until -1 before the next entry is requested.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {

    public class UnzipCompressedEntry extends CompressedEntry {
        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry entry) {
            this.mZipEntry = entry;
        }

        @Override
        public String getRelativePath() {
            return this.mZipEntry.getName();
        }

        @Override
        public long getSize() {
            // This can be -1 when the size is not known at the entry's header, and that -1 is what
            // the listener's shouldExtractFile receives.
            return this.mZipEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            // ZipEntry treats a name ending in "/" as a directory.
            return this.mZipEntry.isDirectory();
        }
    }

    public class UnzipCompressedInputStream extends CompressedInputStream {
        private ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            // The raw input is buffered before ZipInputStream parses it.
            this.mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        }

        @Override
        public void close() throws IOException {
            this.mZipInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // getNextEntry closes the current entry first, skipping any unread data.
            ZipEntry nextEntry = this.mZipInputStream.getNextEntry();
            if (nextEntry == null) {
                return null;
            }
            return new UnzipCompressedEntry(nextEntry);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 at the end of the current entry rather than the end of the archive.
            return this.mZipInputStream.read(buffer, offset, length);
        }
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UnzipCompressedInputStream(inputStream);
    }
}
