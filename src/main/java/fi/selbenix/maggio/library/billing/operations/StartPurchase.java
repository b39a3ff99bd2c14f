package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams$ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.google.ads.mediation.zzd;
import com.google.android.gms.common.api.internal.zabu;
import com.google.android.gms.internal.ads.zzadx;
import com.google.android.gms.internal.ads.zzafe;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class StartPurchase {

    public static final StartPurchase INSTANCE = new StartPurchase();

    private StartPurchase() {
    }

    /**
     * Returns true only when launchBillingFlow reports code 0. That means the flow was launched,
     * not that a purchase completed.
     */
    public static final boolean startPurchase(BillingClient billingClient, Activity activity, InAppBillingProduct product) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(product, "product");
        zzd builder = new zzd();
        ProductDetails productDetails = product.productDetails;
        builder.zza = productDetails;
        // The one-time offer token is taken first. A non-null subscriptionOfferToken then
        // overrides it, so a product with both uses the subscription offer.
        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
            productDetails.getOneTimePurchaseOfferDetails().getClass();
            builder.zzb_2 = productDetails.getOneTimePurchaseOfferDetails().zzd;
        }
        if (product.subscriptionOfferToken != null) {
            builder.zzb_2 = product.subscriptionOfferToken;
        }
        // zza was just assigned, so this throws only when product.productDetails is null.
        if ((ProductDetails) builder.zza == null) {
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        // Thrown when the product has neither a one-time offer nor a subscription offer token.
        if ((String) builder.zzb_2 == null) {
            throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
        }
        // Each flow carries exactly one product.
        List<BillingFlowParams$ProductDetailsParams> list = kotlin.collections.CollectionsKt.listOf(new BillingFlowParams$ProductDetailsParams(builder));
        zabu billingFlowParamsBuilder = new zabu();
        zzafe subscriptionUpdateBuilder = new zzafe();
        // Unlike startSubscriptionUpdate, no old purchase token is set on this builder.
        subscriptionUpdateBuilder.zzc = 0;
        subscriptionUpdateBuilder.zzd = 0;
        subscriptionUpdateBuilder.zze = true;
        billingFlowParamsBuilder.zaa = subscriptionUpdateBuilder;
        List tmp = list;
        // The builder gets its own copy, so later changes to list do not reach it.
        billingFlowParamsBuilder.zad = new ArrayList(tmp);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        Intrinsics.checkNotNullExpressionValue(billingResult, "launchBillingFlow(...)");
        return billingResult.zza_2 == 0;
    }

    /**
     * Uses the same offer-token rules as startPurchase and additionally passes oldPurchaseToken
     * into the flow params. Returns true only when the launch reports code 0.
     */
    public static final boolean startSubscriptionUpdate(BillingClient billingClient, Activity activity, InAppBillingProduct newProduct, String oldPurchaseToken) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(newProduct, "newProduct");
        Intrinsics.checkNotNullParameter(oldPurchaseToken, "oldPurchaseToken");
        zabu billingFlowParamsBuilder = new zabu();
        zzafe subscriptionUpdateBuilder = new zzafe();
        subscriptionUpdateBuilder.zzc = 0;
        subscriptionUpdateBuilder.zzd = 0;
        subscriptionUpdateBuilder.zze = true;
        billingFlowParamsBuilder.zaa = subscriptionUpdateBuilder;
        zzd builder = new zzd();
        ProductDetails productDetails = newProduct.productDetails;
        builder.zza = productDetails;
        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
            productDetails.getOneTimePurchaseOfferDetails().getClass();
            builder.zzb_2 = productDetails.getOneTimePurchaseOfferDetails().zzd;
        }
        if (newProduct.subscriptionOfferToken != null) {
            builder.zzb_2 = newProduct.subscriptionOfferToken;
        }
        if ((ProductDetails) builder.zza == null) {
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        if ((String) builder.zzb_2 == null) {
            throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
        }
        List<BillingFlowParams$ProductDetailsParams> list = kotlin.collections.CollectionsKt.listOf(new BillingFlowParams$ProductDetailsParams(builder));
        List tmp = list;
        billingFlowParamsBuilder.zad = new ArrayList(tmp);
        zzafe subscriptionUpdateBuilder2 = new zzafe();
        subscriptionUpdateBuilder2.zzc = 0;
        subscriptionUpdateBuilder2.zzd = 0;
        subscriptionUpdateBuilder2.zza = oldPurchaseToken;
        // The token and the two zero settings are passed through build() and copied into a fresh
        // builder. That fresh builder replaces the first one before the params are built.
        zzadx subscriptionUpdateBuilder3 = subscriptionUpdateBuilder2.build();
        zzafe subscriptionUpdateBuilder4 = new zzafe();
        subscriptionUpdateBuilder4.zza = (String) subscriptionUpdateBuilder3.zza;
        subscriptionUpdateBuilder4.zzc = subscriptionUpdateBuilder3.zzc;
        subscriptionUpdateBuilder4.zzd = subscriptionUpdateBuilder3.zzd;
        subscriptionUpdateBuilder4.zzb = (String) subscriptionUpdateBuilder3.zzb;
        subscriptionUpdateBuilder = subscriptionUpdateBuilder4;
        billingFlowParamsBuilder.zaa = subscriptionUpdateBuilder;
        BillingFlowParams flowParams = billingFlowParamsBuilder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        Intrinsics.checkNotNullExpressionValue(billingResult, "launchBillingFlow(...)");
        return billingResult.zza_2 == 0;
    }
}
