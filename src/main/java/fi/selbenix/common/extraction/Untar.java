/*
 * Untar adapts Apache Commons Compress's TarArchiveInputStream to Extractor. The stream wrapper
 * hands out one entry at a time and reads the current entry's bytes. The input is read as plain
 * tar data; no decompression is applied here.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {

    public class UntarCompressedEntry extends CompressedEntry {
        private TarArchiveEntry mTarEntry;

        private UntarCompressedEntry(TarArchiveEntry tarEntry) {
            this.mTarEntry = tarEntry;
        }

        @Override
        public String getRelativePath() {
            // The name as stored in the archive, passed unchanged to the receiver, which checks
            // that it stays inside the destination.
            return this.mTarEntry.getName();
        }

        @Override
        public long getSize() {
            // The size comes from the tar header.
            return this.mTarEntry.getSize();
        }

        // isDirectory() reads the tar type flag '5' (53) that marks directory entries.
        @Override
        public boolean isDirectory() {
            // A name ending in "/" is treated as a directory even when the header's type says
            // otherwise.
            return this.mTarEntry.isDirectory() || this.mTarEntry.getName().endsWith("/");
        }
    }

    public class UntarCompressedInputStream extends CompressedInputStream {
        private TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            this.mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        @Override
        public void close() throws IOException {
            this.mTarInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // Advancing to the next entry skips any unread bytes of the previous one.
            TarArchiveEntry nextTarEntry = this.mTarInputStream.getNextTarEntry();
            if (nextTarEntry == null) {
                return null;
            }
            return new UntarCompressedEntry(nextTarEntry);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 at the end of the current entry, which ends Extractor's copy loop for
            // that file.
            return this.mTarInputStream.read(buffer, offset, length);
        }
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UntarCompressedInputStream(inputStream);
    }
}
