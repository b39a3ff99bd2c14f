/*
 * A closed set of failure reasons for fetching download information. Each reason is a singleton
 * object carrying no message or cause, so callers match on the type.
 */
package fi.selbenix.editions

/**
 * Why the download information of an edition could not be had. NoEntitlements and
 * InvalidEntitlements mean the user has no access to the edition.
 */
sealed class DownloadInfoException : Exception() {
    object Unknown : DownloadInfoException()
    object InvalidEntitlements : DownloadInfoException()
    object EntitlementsExpired : DownloadInfoException()
    object NoEntitlements : DownloadInfoException()
    object NoToken : DownloadInfoException()
    object Network : DownloadInfoException()
}
