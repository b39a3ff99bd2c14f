/*
 * Queries Play Billing for the details of a list of product ids, converts the answer with
 * ParseProductDetails and hands the result to an UpdateProductsResult callback. The response
 * listener passes the billing result to updateProductDetailsLambda, which sorts the products into
 * the requested order and posts success, or posts failure when parsing yields null. Both posts go
 * through the UI executor, so those callbacks run there.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ProductDetailsUpdate {

    /**
     * Runs productUpdateFailed on the UI executor; postSuccess below does the same for
     * productsUpdated.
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
     * Rebuilds the list in the order of productIdentifiers by a nested scan, taking the first
     * product whose identifier matches. Ids with no match are skipped and returned products that
     * were not requested are dropped; for example ids [b, a, c] with products [a, b] give [b, a].
     * A repeated id adds the same product twice.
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
        List<InAppBillingProduct> products = ParseProductDetails.parseProductResult(billingResult.getResponseCode(), list);
        // Null means either a non-OK response code or a conversion error; both end as
        // productUpdateFailed.
        if (products != null) {
            postSuccess(resultCallback, sortProducts(productIds, products));
        } else {
            postFailure(resultCallback);
        }
    }

    public static void updateProductDetails(BillingClient billingClient, String iapStoreIdentifier, final ArrayList<String> productIds, final UpdateProductsResult callback) {
        // An empty id list is answered at once on the calling thread, without the UI executor and
        // without any query.
        if (productIds.isEmpty()) {
            callback.productsUpdated(Collections.emptyList());
        } else {
            // Each requested id is logged on its own debug line after this header.
            Log.debug("Updating products:");
            for (String productId : productIds) {
                Log.debug(productId);
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String str : productIds) {
                // iapStoreIdentifier is used as the product type for every id. An invalid id or
                // type throws IllegalArgumentException out of updateProductDetails before any
                // query is started, and no callback is called.
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(str).setProductType(iapStoreIdentifier).build();
                productList.add(product);
            }
            QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            // The listener reads productIds only when the response arrives, so the caller's list
            // should stay unchanged until then or the sorting will use the changed ids.
            ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                @Override
                public final void onProductDetailsResponse(BillingResult billingResult, List list) {
                    ProductDetailsUpdate.updateProductDetailsLambda(productIds, callback, billingResult, list);
                }
            };
            // A client that is not connected calls the listener directly with an empty list. The
            // caller still gets its callback through the UI executor.
            billingClient.queryProductDetailsAsync(queryParams, listener);
        }
    }

    public interface UpdateProductsResult {
        void productUpdateFailed();

        void productsUpdated(List<InAppBillingProduct> productList);
    }
}
