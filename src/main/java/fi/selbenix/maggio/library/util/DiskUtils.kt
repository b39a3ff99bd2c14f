/*
 * Reports storage figures in whole megabytes for the system root directory, or for the external
 * storage directory when external is true, using a fresh StatFs snapshot on each call.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {
    private const val MEGABYTE = 1048576L

    private fun getStats(external: Boolean): StatFs =
        StatFs(if (external) Environment.getExternalStorageDirectory().absolutePath
        else Environment.getRootDirectory().absolutePath)

    fun freeSpace(external: Boolean = false): Int {
        // Block counts are widened to Long before multiplying; e.g. 2048 blocks of 4096 bytes give
        // 8388608 / 1048576 = 8 MB, with remainders truncated.
        return with(getStats(external)) {
            ((availableBlocks.toLong() * blockSize) / MEGABYTE).toInt()
        }
    }

    fun totalSpace(external: Boolean = false): Int {
        return with(getStats(external)) {
            ((blockCount.toLong() * blockSize) / MEGABYTE).toInt()
        }
    }

    fun usedSpace(external: Boolean = false): Int {
        return with(getStats(external)) {
            (((blockCount.toLong() * blockSize) - (availableBlocks.toLong() * blockSize)) / MEGABYTE).toInt()
        }
    }
}
