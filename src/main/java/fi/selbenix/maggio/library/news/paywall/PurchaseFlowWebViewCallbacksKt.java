/*
 * Converts a Uri's query string into a map from each key to its first value. Returns null when the
 * Uri's parameter names cannot be read.
 */
package fi.selbenix.maggio.library.news.paywall;

import android.net.Uri;

import fi.selbenix.common.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class PurchaseFlowWebViewCallbacksKt {

    @SuppressWarnings("TooGenericExceptionCaught")
    public static final Map<String, String> getQueryParameters(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "<this>");

        Set<String> queryParameterNames = null;
        // getQueryParameterNames throws UnsupportedOperationException on non-hierarchical URIs
        // such as mailto: ones. That case is logged and ends in a null result.
        try {
            queryParameterNames = uri.getQueryParameterNames();
        } catch (Throwable e) {
            Log.warn(e);
        }
        
        if(queryParameterNames == null) {
            return null;
        } else {
            // LinkedHashMap keeps the query's key order. For "?a=1&a=2&b=3" the result is {a=1,
            // b=3}.
            Map<String, String> inputMap = new LinkedHashMap<>();
            for (String key : queryParameterNames) {
                String value = uri.getQueryParameter(key);
                if (value != null) {
                    inputMap.put(key, value);
                }
            }
            return inputMap;
        }
    }

}
