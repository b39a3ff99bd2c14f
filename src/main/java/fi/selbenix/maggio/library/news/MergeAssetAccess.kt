package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * Stores access to a source for merge assets
 * Initialized with a specific function to return data from the source.
 */
data class MergeAssetAccess(
    private val dataForFile: (name: String) -> ByteArray?
) {
    fun data(name: String): ByteArray? = dataForFile(name)

    companion object {
        /**
         * Creates a MergeAssetAccess backed by a resource from the asset pack.
         */
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess {
            // The bound reference keeps this asset pack, so lookups always read from it.
            return MergeAssetAccess(dataForFile = assetPack::getDataFile)
        }
    }
}
