package fi.selbenix.maggio.library.billing.operations;

import androidx.multidex.ZipUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams$Product;
import com.android.billingclient.api.zzat;
import com.android.billingclient.api.zzk;
import com.google.ads.mediation.zzd;
import com.google.android.gms.ads.zza;
import com.google.android.gms.internal.ads.zzdgl;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzu;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import io.sentry.OptionsContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ProductDetailsUpdate {

    /**
     * Both result callbacks run on the UI executor. The only exception is the empty-ids shortcut
     * in updateProductDetails.
     */
    private static void postFailure(final UpdateProductsResult updateProductsResult) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(new Runnable() {
            @Override
            public void run() {
                updateProductsResult.productUpdateFailed();
            }
        });
    }

    private static void postSuccess(final UpdateProductsResult updateProductsResult, final List<InAppBillingProduct> products) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(new Runnable() {
            @Override
            public void run() {
                updateProductsResult.productsUpdated(products);
            }
        });
    }

    /**
     * Orders products by productIdentifiers. Identifiers with no matching product are skipped, and
     * unlisted products are dropped. A repeated identifier repeats its first match. Example: ids
     * [b, a, c] with products [a, b] gives [b, a].
     */
    private static List<InAppBillingProduct> sortProducts(List<String> productIdentifiers, List<InAppBillingProduct> originalList) {
        List<InAppBillingProduct> sortedList = new ArrayList<>();
        for (String identifier : productIdentifiers) {
            for (InAppBillingProduct product : originalList) {
                if (identifier.equals(product.identifier)) {
                    sortedList.add(product);
                    break;
                }
            }
        }
        return sortedList;
    }

    private static void updateProductDetailsLambda(ArrayList<String> productIds, UpdateProductsResult resultCallback, BillingResult billingResult, List<ProductDetails> list) {
        // Null covers both a non-zero response code and a parse failure, and both become
        // productUpdateFailed.
        List<InAppBillingProduct> products = ParseProductDetails.parseProductResult(billingResult.zza_2, list);
        if (products != null) {
            postSuccess(resultCallback, sortProducts(productIds, products));
        } else {
            postFailure(resultCallback);
        }
    }

    public static void updateProductDetails(BillingClient billingClient, String iapStoreIdentifier, final ArrayList<String> productIds, final UpdateProductsResult callback) {
        if (productIds.isEmpty()) {
            // Answers synchronously on the calling thread. Every other path posts through the UI
            // executor.
            callback.productsUpdated(Collections.emptyList());
        } else {
            Log.debug("Updating products:");
            for (String productId : productIds) {
                Log.debug(productId);
            }
            List<QueryProductDetailsParams$Product> productList = new ArrayList<>();
            for (String str : productIds) {
                zzdgl productBuilder = new zzdgl();
                productBuilder.zza = str;
                productBuilder.zzb = iapStoreIdentifier;
                // iapStoreIdentifier is used as the product type for every id. The value
                // first_party always throws here, since productIds is non-empty.
                if ("first_party".equals(iapStoreIdentifier)) {
                    throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                }
                // These throw IllegalArgumentException out of updateProductDetails before any
                // query is started, and no callback is called.
                if (productBuilder.zza == null) {
                    throw new IllegalArgumentException("Product id must be provided.");
                }
                if (productBuilder.zzb == null) {
                    throw new IllegalArgumentException("Product type must be provided.");
                }
                QueryProductDetailsParams$Product product = new QueryProductDetailsParams$Product(productBuilder);
                productList.add(product);
            }
            OptionsContainer builder = new OptionsContainer();
            if (productList.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
            // play_pass_subs is left out of the type check, so it may sit beside one other type.
            // Two other distinct types throw. All products share iapStoreIdentifier, so the set
            // holds at most one entry.
            HashSet productTypes = new HashSet();
            Iterator<QueryProductDetailsParams$Product> it = productList.iterator();
            while (it.hasNext()) {
                QueryProductDetailsParams$Product product2 = it.next();
                if (!"play_pass_subs".equals(product2.zzb)) {
                    productTypes.add(product2.zzb);
                }
            }
            if (productTypes.size() > 1) {
                throw new IllegalArgumentException("All products should be of the same product type.");
            }
            builder.clazz = zzu.zzj(productList);
            QueryProductDetailsParams queryParams = new QueryProductDetailsParams(builder);
            ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                @Override
                public final void onProductDetailsResponse(BillingResult billingResult, List list) {
                    ProductDetailsUpdate.updateProductDetailsLambda(productIds, callback, billingResult, list);
                }
            };
            // Any BillingClient other than BillingClientImpl throws ClassCastException here.
            BillingClientImpl billingClientImpl = (BillingClientImpl) billingClient;
            // In each failure branch the listener is called directly with an empty list. The
            // caller still gets its callback through the UI executor.
            if (!billingClientImpl.isReady()) {
                // Client not connected: log and report an empty result right away
                zzd billingLogger = billingClientImpl.zzf;
                BillingResult notReadyResult = zzat.zzm;
                billingLogger.zza(ZipUtil.zza(2, 7, notReadyResult));
                listener.onProductDetailsResponse(notReadyResult, new ArrayList<>());
            } else if (!billingClientImpl.zzt) {
                // Product details query not supported by this client
                zzb.zzj("BillingClient", "Querying product details is not supported.");
                zzd billingLogger = billingClientImpl.zzf;
                BillingResult unsupportedResult = zzat.zzv;
                billingLogger.zza(ZipUtil.zza(20, 7, unsupportedResult));
                listener.onProductDetailsResponse(unsupportedResult, new ArrayList<>());
            } else if (billingClientImpl.zzS(new zzk(billingClientImpl, queryParams, listener, 0), 30000L, new zza(billingClientImpl, listener, 12), billingClientImpl.zzO()) == null) {
                // Query could not be scheduled: report the client's current error
                BillingResult errorResult = billingClientImpl.zzQ();
                billingClientImpl.zzf.zza(ZipUtil.zza(25, 7, errorResult));
                listener.onProductDetailsResponse(errorResult, new ArrayList<>());
            }
        }
    }

    /**
     * productsUpdated receives products in the order of the requested ids, not the order the store
     * returned them.
     */
    public interface UpdateProductsResult {
        void productUpdateFailed();

        void productsUpdated(List<InAppBillingProduct> productList);
    }
}
