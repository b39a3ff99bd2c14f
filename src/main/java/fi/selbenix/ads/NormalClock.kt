/*
 * Gives the current system time as a new Date on each call.
 */
package fi.selbenix.ads

import java.util.Date

/** The device's wall clock. */
class NormalClock : Clock {
    override fun now(): Date = Date()
}
