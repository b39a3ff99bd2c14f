/*
 * Settles a pending asset pack Single from a download success flag. Progress is reported to the
 * app's launch log listener in both branches.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import io.reactivex.SingleEmitter

internal class AssetPackDownloadCallback(private val app: MaggioStandaloneApp, private val
    emitter: SingleEmitter<AssetPack>) : (Boolean) -> Unit {
  public override operator fun invoke(success: Boolean) {
    if (success) {
      app.launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
      app.launchLogListener.onLogChanged("Downloading asset pack, done!")
      // A true flag is not enough: the pack is read from AssetPackHolder, and if it is missing the
      // Single still fails.
      AssetPackHolder.getAssetPack()?.run { emitter.onSuccess(this@run) } ?:
          emitter.onError(Exception("Promise succeeded but no asset pack found"))
    } else {
      app.launchLogListener.onLogChanged("Downloading asset pack, failed!")
      Log.error("could not get asset pack")
      // The failure's exception message is the launch error code.
      emitter.onError(Exception(LaunchError.ASSET_PACK.code))
    }
  }
}
