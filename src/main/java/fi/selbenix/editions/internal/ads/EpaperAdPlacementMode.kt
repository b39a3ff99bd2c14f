/*
 * Maps placement-mode strings to enum values, both for Gson parsing and for lenient lookup by
 * value, where "DYNAMIC" also matches.
 */
package fi.selbenix.editions.internal.ads

import com.google.gson.annotations.SerializedName

/**
 * How ads are placed between the pages of an edition: as pages the edition brings with it, or
 * chosen while reading.
 */
enum class EpaperAdPlacementMode(val value: String) {
    /**
     * SerializedName makes Gson accept the same lowercase strings that value holds.
     */
    @SerializedName("preplaced")
    PREPLACED("preplaced"),
    @SerializedName("dynamic")
    DYNAMIC("dynamic"),
}

/**
 * A missing or unknown mode means PREPLACED.
 */
fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
    EpaperAdPlacementMode.entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
        ?: EpaperAdPlacementMode.PREPLACED
