/*
 * Holds an optional tab title and a pinning mode, which defaults to no pinning.
 */
package fi.selbenix.maggio.library.model

data class SpecialTabConfig(val title: String?, val pinning: Int = TabConfiguration.PINNING_NONE)
