/*
 * A process-wide slot for the Editions instance; it is null until set.
 */
package fi.selbenix.editions

/**
 * The one Editions of the process, set as the last step of its construction.
 */
internal object EditionsHolder {
    var instance: Editions? = null
}
