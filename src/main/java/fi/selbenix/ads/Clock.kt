/*
 * Supplies the current time through one method that returns a Date.
 */
package fi.selbenix.ads

import java.util.Date

/** The current time, replaceable where a test or a layout needs a fixed one. */
interface Clock {
    fun now(): Date
}
