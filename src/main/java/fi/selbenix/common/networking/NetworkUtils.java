/*
 * Builds HTTP request strings: a Basic authorization value from credentials and a query string
 * from key/value pairs. Neither method keeps any state.
 */
package fi.selbenix.common.networking;

import android.util.Base64;

import fi.selbenix.common.extensions.QueryKeyValuePair;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class NetworkUtils {
    public static final String BASIC_AUTH_PREFIX = "Basic ";

    public static final String encodeBasicAuthorization(String username, String password) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        // The credentials are joined with a colon and encoded as UTF-8 bytes, and NO_WRAP keeps
        // the Base64 output free of line breaks.
        byte[] bytes = (username + ':' + password).getBytes(Charsets.UTF_8);
        return BASIC_AUTH_PREFIX + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static final String queryStringFromQueryParams(List<QueryKeyValuePair> queryParams) {
        Intrinsics.checkNotNullParameter(queryParams, "queryParams");
        String query = "";
        // Pairs are joined in list order with "&" and appended without encoding. A null value
        // leaves the bare key, so [(a,1),(b,null)] gives "a=1&b", and an empty list gives "".
        for (QueryKeyValuePair queryParam : queryParams) {
            String key = queryParam.getKey();
            String value = queryParam.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append(query);
            sb.append((query.length() > 0) ? "&" : "");
            sb.append(key);
            query = sb.toString();
            if (value != null) {
                query = query + '=' + value;
            }
        }
        return query;
    }
}
