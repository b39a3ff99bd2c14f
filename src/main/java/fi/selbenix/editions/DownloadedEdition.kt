/*
 * Pairs a downloaded edition's id with its download date.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID

data class DownloadedEdition(val id: UUID, val downloadDate: Date)
