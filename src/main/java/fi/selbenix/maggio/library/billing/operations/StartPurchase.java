/*
 * Opens the Play Billing purchase screen over the given activity, either for a new product or to
 * replace an existing subscription. Both methods build one ProductDetailsParams from the product's
 * details and optional subscription offer token, wrap it in BillingFlowParams and call
 * launchBillingFlow. They return true only when that call answers with response code 0 (OK); this
 * means the flow was launched, and the purchase outcome itself is not reported by these methods.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class StartPurchase {

    public static final StartPurchase INSTANCE = new StartPurchase();

    private StartPurchase() {
    }

    /**
     * The Intrinsics checks fail fast with an exception if any argument is null, before the
     * billing client is touched.
     */
    public static final boolean startPurchase(BillingClient billingClient, Activity activity, InAppBillingProduct product) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(product, "product");
        ProductDetails productDetails = product.productDetails;
        // setProductDetails takes the one-time offer token first. A non-null
        // subscriptionOfferToken then overrides it, so a product with both uses the subscription offer.
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (product.subscriptionOfferToken != null) {
            builder.setOfferToken(product.subscriptionOfferToken);
        }
        // Each flow carries exactly one product. Unlike startSubscriptionUpdate, no old purchase
        // token is set.
        List<BillingFlowParams.ProductDetailsParams> list = kotlin.collections.CollectionsKt.listOf(builder.build());
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        List tmp = list;
        billingFlowParamsBuilder.setProductDetailsParamsList(tmp);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        // Throws if launchBillingFlow returned null, so a missing result is never read as false.
        Intrinsics.checkNotNullExpressionValue(billingResult, "launchBillingFlow(...)");
        // Any non-zero code gives false, and the caller gets no further detail because the
        // BillingResult is discarded.
        return billingResult.getResponseCode() == 0;
    }

    /**
     * Same flow as startPurchase but for changing a subscription: oldPurchaseToken names the
     * purchase being replaced and must be non-null.
     */
    public static final boolean startSubscriptionUpdate(BillingClient billingClient, Activity activity, InAppBillingProduct newProduct, String oldPurchaseToken) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(newProduct, "newProduct");
        Intrinsics.checkNotNullParameter(oldPurchaseToken, "oldPurchaseToken");
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        ProductDetails productDetails = newProduct.productDetails;
        // The offer token logic matches startPurchase, so a product without a subscription offer
        // token is launched with only its details.
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (newProduct.subscriptionOfferToken != null) {
            builder.setOfferToken(newProduct.subscriptionOfferToken);
        }
        List<BillingFlowParams.ProductDetailsParams> list = kotlin.collections.CollectionsKt.listOf(builder.build());
        List tmp = list;
        billingFlowParamsBuilder.setProductDetailsParamsList(tmp);
        // The old purchase token is the only subscription update setting; no replacement mode is set.
        billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).build());
        BillingFlowParams flowParams = billingFlowParamsBuilder.build();
        // As in startPurchase, true only reports that the flow launched with code 0.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        Intrinsics.checkNotNullExpressionValue(billingResult, "launchBillingFlow(...)");
        return billingResult.getResponseCode() == 0;
    }
}
