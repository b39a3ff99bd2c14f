/*
 * Flattens a Play Billing ProductDetails into plain fields. Price fields come from the one-time
 * offer if present, or else from the first pricing phase of the first subscription offer. equals
 * and hashCode compare the shown fields but not productDetails, the offer token or the bundle
 * flag. Callers set the bundle flag after construction. The analytics helpers turn micros into a
 * two-decimal amount and the type into a label.
 */
package fi.selbenix.maggio.library.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;

import java.math.BigDecimal;
import java.util.List;

/**
 * This class wraps the Google Play Product and exposes the product information to the application.
 */
public class InAppBillingProduct {

    /**
     * Mutable and false by default. It changes only the analytics label, not equality.
     */
    private boolean mIsBundleProduct;

    @NonNull
    public final String identifier;
    @NonNull
    public final String type;
    @NonNull
    public final String price;
    public final long priceAmountMicros;
    @NonNull
    public final String priceCurrencyCode;
    /**
     * Set only in the subscription branch. One-time products leave it null.
     */
    @Nullable
    public final String subscriptionOfferToken;
    @NonNull
    public final String title;
    @NonNull
    public final String description;
    @NonNull
    public final ProductDetails productDetails;

    public InAppBillingProduct(@NonNull final ProductDetails productDetails) {
        identifier = productDetails.getProductId();
        type = productDetails.getProductType();
        ProductDetails.OneTimePurchaseOfferDetails singleProductDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (singleProductDetails != null) {
            price = singleProductDetails.getFormattedPrice();
            priceAmountMicros = singleProductDetails.getPriceAmountMicros();
            priceCurrencyCode = singleProductDetails.getPriceCurrencyCode();
            subscriptionOfferToken = null;
        } else {
            // Reached only when there is no one-time offer. Having neither kind of offer throws
            // instead of leaving the price fields empty.
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails == null) {
                throw new IllegalStateException("no valid products");
            }
            // Only the first offer and its first pricing phase are read. An empty offer or phase
            // list throws IndexOutOfBoundsException.
            ProductDetails.SubscriptionOfferDetails offerDetails = subscriptionOfferDetails.get(0);
            ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
            price = pricingPhase.getFormattedPrice();
            priceAmountMicros = pricingPhase.getPriceAmountMicros();
            priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
            subscriptionOfferToken = offerDetails.getOfferToken();
        }
        title = productDetails.getTitle();
        description = productDetails.getDescription();
        this.productDetails = productDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final InAppBillingProduct that = (InAppBillingProduct) o;
        if (priceAmountMicros != that.priceAmountMicros) {
            return false;
        }
        if (!identifier.equals(that.identifier)) {
            return false;
        }
        if (!type.equals(that.type)) {
            return false;
        }
        if (!price.equals(that.price)) {
            return false;
        }
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) {
            return false;
        }
        if (!title.equals(that.title)) {
            return false;
        }
        return description.equals(that.description);
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the high and low 32 bits of the long into one int, the same result as
        // Long.hashCode.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    public boolean isSubscription() {
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        // Decided by the presence of offers, not by the type string, so it can differ from what
        // getTypeForAnalytics reports.
        return subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0;
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    public void setIsBundleProduct(boolean isBundleProduct) {
        mIsBundleProduct = isBundleProduct;
    }

    @NonNull
    public BigDecimal getPriceForAnalytics(){
        // 4990000 micros gives 4.99. 1234567 gives 1.234567, which rounds half-even to 1.23.
        return new BigDecimal(priceAmountMicros).divide(new BigDecimal(1_000_000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    @NonNull
    public String getTypeForAnalytics() {
        // SUBS maps to "subscription". INAPP maps to "bundle" or "single" by the flag. Any other
        // type throws, so a new product type must be added here.
        switch (type) {
            case ProductType.SUBS:
                return "subscription";
            case ProductType.INAPP:
                if (isBundleProduct()) return "bundle";
                else return "single";
            default: throw new IllegalStateException("unknown product type");
        }
    }
}
