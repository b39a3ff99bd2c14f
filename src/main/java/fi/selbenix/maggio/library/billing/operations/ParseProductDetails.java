/*
 * Converts a Play Billing product details response into InAppBillingProduct objects, returning
 * null both for a non-OK response code and for any conversion error, so callers can treat null as
 * a single failure case.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.ProductDetails;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class ParseProductDetails {

    public static final ParseProductDetails INSTANCE = new ParseProductDetails();

    private ParseProductDetails() {
    }

    public static final List<InAppBillingProduct> parseProductResult(int responseCode, List<ProductDetails> productDetailsList) {
        Intrinsics.checkNotNullParameter(productDetailsList, "productDetailsList");
        // Any code other than 0 (OK) yields null even when the list holds items; code 0 with an
        // empty list yields an empty list, not null.
        if (responseCode != 0) {
            return null;
        }
        List<InAppBillingProduct> inAppBillingProductList = null;
        try {
            List<ProductDetails> list = productDetailsList;
            Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator<ProductDetails> it = list.iterator();
            while (it.hasNext()) {
                arrayList.add(new InAppBillingProduct((ProductDetails) it.next()));
            }
            // Assigned only after every item has converted, so one throwing constructor drops the
            // whole list and the method returns null after logging and reporting the exception.
            inAppBillingProductList = (List) arrayList;
        } catch (Exception e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        }
        return inAppBillingProductList;
    }
}
