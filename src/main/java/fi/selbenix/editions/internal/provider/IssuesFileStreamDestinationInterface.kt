/*
 * Wraps the output stream of a merged list file and sends every write, flush and close through one
 * guard. OutputStream's single-array write calls the three-argument write, so it is guarded too.
 */
package fi.selbenix.editions.internal.provider

import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * The stream a merged issue list is written to, backed by file. A write or close that fails
 * deletes the file, so no half-written list is renamed into place.
 */
internal class IssuesFileStreamDestinationInterface(
    private val outputStream: OutputStream,
    private val file: File,
) : OutputStream() {
    override fun write(b: Int) = guarded { outputStream.write(b) }

    override fun write(b: ByteArray, off: Int, len: Int) = guarded { outputStream.write(b, off, len) }

    override fun flush() = guarded { outputStream.flush() }

    override fun close() = guarded { outputStream.close() }

    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (exception: IOException) {
            // A failure while closing is dropped, so the original IOException is the one rethrown;
            // other exception types pass through without closing or deleting.
            outputStream.runCatching { close() }
            file.delete()
            throw exception
        }
    }
}
