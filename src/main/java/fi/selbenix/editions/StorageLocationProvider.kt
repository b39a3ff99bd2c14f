/*
 * A function object that always answers INTERNAL, usable wherever a () -> StorageOption is
 * expected.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

/**
 * Editions keep their catalog, covers and downloads in the app's internal storage.
 */
internal object StorageLocationProvider : () -> StorageOption {
    override fun invoke(): StorageOption = StorageOption.INTERNAL
}
