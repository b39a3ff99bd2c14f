/*
 * Lets tests build a store product description without the billing service. Placed in the billing
 * library's package, it reaches the package-private JSON constructor and passes a fixed one-offer
 * monthly subscription whose product id and offer token come from the argument.
 */
package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test helper: ProductDetails as the store would hand them over; their JSON constructor is
 * package-private.
 */
public final class TestProductDetails {
    private TestProductDetails() {
    }

    public static ProductDetails subscription(String productId) throws JSONException {
        // The product id is spliced in unescaped, so it must not contain quotes or backslashes;
        // "p1" gives the offer token "offer-p1".
        return new ProductDetails("{\"productId\":\"" + productId + "\",\"type\":\"subs\",\"title\":\"Monthly\","
                + "\"name\":\"Monthly\",\"description\":\"All articles\",\"subscriptionOfferDetails\":[{"
                + "\"basePlanId\":\"monthly\",\"offerIdToken\":\"offer-" + productId + "\",\"offerTags\":[],"
                + "\"pricingPhases\":[{\"billingPeriod\":\"P1M\",\"priceCurrencyCode\":\"EUR\","
                + "\"formattedPrice\":\"9,99 €\",\"priceAmountMicros\":9990000,\"recurrenceMode\":1,"
                + "\"billingCycleCount\":0}]}]}");
    }
}
