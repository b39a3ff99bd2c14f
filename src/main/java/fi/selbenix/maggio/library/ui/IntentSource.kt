/*
 * Two fixed origin values that callers tell apart by constant; they carry no data.
 */
package fi.selbenix.maggio.library.ui

/**
 * Where an intent for LibraryActivity came from, carried as its "intent-source" extra: a tapped
 * push notification or a universal link.
 */
enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
