/*
 * Adapts five unrelated one-argument callbacks to the RxJava Function interface, choosing the
 * target by the integer id fixed at construction. Id 0 turns an Optional into BooksGateway's
 * controller-availability flag. Ids 1 and 3, and every other id, pass a Throwable to
 * AppSetIdProvider, News3000LayoutViewProviderKt and FirebaseTokenUpdateListener respectively. Id
 * 2 passes an AssetPack to ConfigSelector.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.common.Optional;
import fi.selbenix.common.playservices.AppSetIdProvider;
import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.news.News3000LayoutViewProviderKt;
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener;
import io.reactivex.functions.Function;

public final class FunctionDispatcher implements Function {

    public final int id;

    public FunctionDispatcher(int i) {
        this.id = i;
    }

    @Override // io.reactivex.functions.Function
    public final Object apply(Object obj) {
        switch (this.id) {
            case 0:
                return BooksGateway.lambdaHasBookLibraryController((Optional) obj);
            case 1:
                return AppSetIdProvider.$r8$lambda$aH4URwvUbIXDyyzLguqMC30qjCA((Throwable) obj);
            case 2:
                return ConfigSelector.Companion.$r8$lambda$7L6N2oR4asMWZh1KdxVAiddbsHg((AssetPack) obj);
            case 3:
                return News3000LayoutViewProviderKt.$r8$lambda$p8zZbgK0gP5ufVlKoKAAsLdv43M((Throwable) obj);
            default:
                return FirebaseTokenUpdateListener.$r8$lambda$TMmWtPirrCwPqkvX_j8idmAbwJs((Throwable) obj);
        }
    }
}
