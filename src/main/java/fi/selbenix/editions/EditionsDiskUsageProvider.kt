/*
 * Reports, in bytes, the disk space taken by editions data.
 */
package fi.selbenix.editions

interface EditionsDiskUsageProvider {
    /**
     * Bytes taken by downloaded editions, cached covers and catalogs; completion runs on the main
     * thread.
     */
    fun diskUsage(completion: (Long) -> Unit)
}
