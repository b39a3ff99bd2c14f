/*
 * Holds a single CaseMode value as a section's configuration.
 */
package fi.selbenix.maggio.library.ui.config

data class SectionConfig(val case: CaseMode)
