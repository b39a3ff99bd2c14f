/*
 * Builds the list of in-app subscription products, marking each as purchased or of unknown state
 * from the purchases the gateway reports. Matching is by product identifier against the gateway's
 * subscription list, and a product with no match is marked UNKNOWN rather than not purchased.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.maggio.library.billing.InAppBillingPurchase;
import fi.selbenix.maggio.library.billing.SimpleIapProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.EmptyList;

public final class PurchaseInfoProviderImpl implements PurchaseInfoProvider {
    private final PurchasedProductsGateway purchasedProductsGateway;
    private final IapProducts iapProducts;

    public PurchaseInfoProviderImpl(PurchasedProductsGateway purchasedProductsGateway, IapProducts iapProducts) {
        Intrinsics.checkNotNullParameter(purchasedProductsGateway, "purchasedProductsGateway");
        Intrinsics.checkNotNullParameter(iapProducts, "iapProducts");

        this.purchasedProductsGateway = purchasedProductsGateway;
        this.iapProducts = iapProducts;
    }

    @Override public Collection<SimpleIapProduct> getAllProducts() {
        Collection products;
        SimpleIapProduct simpleIapProduct;

        // A null product array yields the shared empty list, so callers get an empty collection,
        // never null, when no subscription products are defined.
        IapProducts.SubscriptionProduct[] subscriptionProducts = this.iapProducts.subscriptionProducts;
        if (subscriptionProducts != null) {
            int length = subscriptionProducts.length;

            products = new ArrayList<SimpleIapProduct>(length);

            for (IapProducts.SubscriptionProduct product : subscriptionProducts) {
                // The gateway is asked again for each product, so a change between iterations is
                // seen by later products; a null answer or null subscription list leaves that
                // product UNKNOWN.
                InAppPurchaseDescriptions purchasedProducts = this.purchasedProductsGateway.getPurchasedProducts();

                // The product counts as purchased when a subscription with its identifier exists
                InAppBillingPurchase purchase = null;
                if (purchasedProducts != null) {
                    List<InAppBillingPurchase> subscriptions = purchasedProducts.getSubscriptions();
                    if (subscriptions != null) {
                        Iterator<InAppBillingPurchase> it = subscriptions.iterator();
                        while (it.hasNext()) {
                            InAppBillingPurchase next = it.next();
                            // areEqual compares with equals and tolerates nulls, and the first
                            // matching purchase wins; with products a and b and a purchase of a,
                            // the result is a PURCHASED, b UNKNOWN.
                            if (Intrinsics.areEqual(next.getProductId(), product.identifier)) {
                                purchase = next;
                                break;
                            }
                        }
                    }
                }
                if (purchase == null) {
                    simpleIapProduct = new SimpleIapProduct(product.identifier, SimpleIapProduct.State.UNKNOWN);
                } else {
                    simpleIapProduct = new SimpleIapProduct(product.identifier, SimpleIapProduct.State.PURCHASED);
                }
                products.add(simpleIapProduct);
            }
        } else {
            products = (Collection) EmptyList.INSTANCE;
        }
        return products;
    }
}
