/*
 * Builds a MergeAssetAccess for an asset pack through the given companion's newWithAssetPack. This
 * lets the step be passed as a function.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.MergeAssetAccess

public class MergeAssetAccessFactory(private val receiver: MergeAssetAccess.Companion) : (AssetPack)
    -> MergeAssetAccess {
  public override operator fun invoke(assetPack: AssetPack): MergeAssetAccess =
      receiver.newWithAssetPack(assetPack)
}
