/*
 * Maps access states to the strings the purchase pages get; UNKNOWN is the only one.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * The user's access to an issue as the purchase flow pages are told it.
 */
enum class IssueAccess(val stringValue: String) {
    UNKNOWN("unknown"),
}
