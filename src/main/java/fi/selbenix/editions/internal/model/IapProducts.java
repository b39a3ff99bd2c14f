package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * In-app purchase products of an issue or a paywall, as Gson reads them.
 */
public final class IapProducts {
    @SerializedName("single_product_identifier")
    public String singleProductIdentifier;
    @SerializedName("bundle_product")
    public String bundleProduct;
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;
    @SerializedName("purchases_description")
    public String purchasesDescription;

    public static final class SubscriptionProduct {
        @SerializedName("identifier")
        public String identifier;
    }
}
