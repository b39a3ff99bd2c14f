package fi.selbenix.editions

/**
 * acquiredAccuracy is the reader's maximum zoom factor for the pages of a downloaded edition.
 */
data class EditionsConfiguration(val acquiredAccuracy: Float)
