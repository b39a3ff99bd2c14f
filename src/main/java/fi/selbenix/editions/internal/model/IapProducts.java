/*
 * Gson model of the product identifiers an issue or paywall can be bought with: a single issue, a
 * bundle and subscriptions, with the subscriptions also listed by group.
 */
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
    /**
     * Null when the JSON has no subscription_groups, as Gson leaves unset fields at their default.
     */
    @SerializedName("subscription_groups")
    public SubscriptionGroup[] subscriptionGroups;

    public static final class SubscriptionProduct {
        @SerializedName("identifier")
        public String identifier;
    }

    /**
     * Subscriptions of one group replace each other: buying another one updates the owned one.
     */
    public static final class SubscriptionGroup {
        @SerializedName("product_ids")
        public String[] productIds;
    }
}
