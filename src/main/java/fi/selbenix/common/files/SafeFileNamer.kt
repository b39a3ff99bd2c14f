package fi.selbenix.common.files

import fi.selbenix.common.Helpers

/**
 * Names for files and folders made from URLs.
 */
object SafeFileNamer {
    /**
     * A name that only this URL gives and that any file system takes: the SHA-256 of the URL in
     * hex. Null for a blank URL.
     */
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? =
        if (url.isBlank()) null else Helpers.sha256Hash(url)
}
