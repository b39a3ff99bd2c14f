/*
 * Keeps the current asset pack in static fields. Each call to injectAssetPack builds a caching
 * AssetAccess for that pack and pushes the pack through a BehaviorSubject, so new subscribers at
 * once get the latest pack. Until the first injection, both getters return null and the observable
 * emits nothing.
 */
package fi.selbenix.maggio.library.assetpacks;

import fi.selbenix.maggio.library.n3k.AssetAccess;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public final class AssetPackHolder {
    private static AssetPack assetPack;
    private static AssetAccess cachingAssetAccess;

    public final static AssetPackHolder INSTANCE = new AssetPackHolder();

    private static final BehaviorSubject<AssetPack> assetPackSubject = BehaviorSubject.create();

    private AssetPackHolder() {}

    public static Observable<AssetPack> getAssetPackObservable() {
        BehaviorSubject<AssetPack> bs = assetPackSubject;
        return bs;
    }

    public static void injectAssetPack(AssetPack assetPack) {
      AssetPackHolder.assetPack = assetPack;
      cachingAssetAccess = AssetAccess.Companion.newCachingWithAssetPack(assetPack);
      // Emitting last lets subscribers that call the getters from onNext see the new pack and its
      // access.
      assetPackSubject.onNext(assetPack);
    }

    public static AssetPack getAssetPack() {
        return assetPack;
    }

    public static AssetAccess getCachingAssetAccess() {
        return cachingAssetAccess;
    }
}
