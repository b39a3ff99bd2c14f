/*
 * Builds authenticated HTTP requests for a list service rooted at a base URL. It uses GET on the
 * base for all lists, and PUT or DELETE on base/listId/itemId for single items. Every request
 * carries a bearer Authorization header made from a JWT that the jwtProvider function supplies,
 * and the token is read again for each request. The requests are returned as URLDownloadRequest
 * values; sending them is left to the caller. Any failure, checked or not, reaches the caller
 * unchanged through rethrow.
 */
package fi.selbenix.maggio.library.bookshelflist;

import android.net.Uri;

import com.google.gson.Gson;

import fi.selbenix.common.rx.URLDownloadRequest;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.library.entitlements.Jwt;

import java.net.URL;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

public final class ListAPI {
    private final String baseUrl;
    private final Gson gson;
    private final Function0 jwtProvider;
    /**
     * Parsed once from baseUrl so that each item request can append path segments to it.
     */
    private final Uri uri;

    public ListAPI(String baseUrl, Gson gson, Function0 jwtProvider) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(jwtProvider, "jwtProvider");
        this.baseUrl = baseUrl;
        this.gson = gson;
        this.jwtProvider = jwtProvider;
        this.uri = Uri.parse(baseUrl);
    }

    /**
     * Yields exactly one header. A null token, or a token whose getSub() is null, ends in
     * AuthenticationNotFoundException rather than producing an unauthenticated request.
     */
    private final Map<String, String> headers() {
        try {
            Jwt jwt;
            String str = (String) this.jwtProvider.invoke();
            if (str != null) {
                jwt = new Jwt(str);
            } else {
                jwt = null;
            }
            Jwt jwt2 = jwt;
            if (jwt2 != null) {
                if (!(jwt2.getSub() != null)) {
                    jwt2 = null;
                }
                if (jwt2 != null) {
                    return MapsKt.mapOf(new Pair("Authorization", "Bearer " + jwt2.getJwt()));
                }
            }
            throw new AuthenticationNotFoundException();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final URLDownloadRequest addRequest(String listId, String itemId, Map<String, ? extends Object> content) {
        try {
            Intrinsics.checkNotNullParameter(listId, "listId");
            Intrinsics.checkNotNullParameter(itemId, "itemId");
            Intrinsics.checkNotNullParameter(content, "content");
            // appendPath encodes each id as one path segment. For example, a base ending in /lists
            // with list "read" and item "42" gives .../lists/read/42.
            Uri.Builder builder = this.uri.buildUpon();
            builder.appendPath(listId);
            builder.appendPath(itemId);
            builder.build();
            String url = builder.toString();
            Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
            byte[] bytesToUpload = null;
            // Empty content sends a PUT with no body and no content type. Otherwise the body is
            // {"properties": content} encoded as UTF-8 JSON, so {"page": 3} becomes
            // {"properties":{"page":3}}.
            ContentType contentType = !content.isEmpty() ? ContentType.JSON : null;
            Map wrappedContent = MapsKt.mapOf(new Pair("properties", content));
            if (!content.isEmpty()) {
                String json = this.gson.toJson(wrappedContent);
                Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
                byte[] bytes = json.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                bytesToUpload = bytes;
            }
            Integer timeoutInMilliseconds = null;
            // Arguments are evaluated left to right, so a malformed URL fails before the token is
            // read.
            return new URLDownloadRequest(new URL(url), URLDownload.RequestMethod.PUT, headers(), timeoutInMilliseconds, false, contentType, bytesToUpload);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uses the same path scheme as addRequest, but sends no body and no content type.
     */
    public final URLDownloadRequest deleteRequest(String listId, String itemId) {
        try {
            Intrinsics.checkNotNullParameter(listId, "listId");
            Intrinsics.checkNotNullParameter(itemId, "itemId");
            Uri.Builder builder = this.uri.buildUpon();
            builder.appendPath(listId);
            builder.appendPath(itemId);
            builder.build();
            String url = builder.toString();
            Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
            Map<String, String> headers = headers();
            Integer timeoutInMilliseconds = null;
            ContentType contentType = null;
            byte[] bytesToUpload = null;
            return new URLDownloadRequest(new URL(url), URLDownload.RequestMethod.DELETE, headers, timeoutInMilliseconds, false, contentType, bytesToUpload);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final URLDownloadRequest getAllRequest() {
        try {
            // Uses baseUrl as given, without going through the parsed Uri.
            URL url = new URL(this.baseUrl);
            URLDownload.RequestMethod requestMethod = URLDownload.RequestMethod.GET;
            Map<String, String> headers = headers();
            Integer timeoutInMilliseconds = null;
            ContentType contentType = null;
            byte[] bytesToUpload = null;
            return new URLDownloadRequest(url, requestMethod, headers, timeoutInMilliseconds, false, contentType, bytesToUpload);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // This line always throws, so callers write throw rethrow(...) only to satisfy the
        // compiler; the unchecked cast lets any Throwable pass through a method that declares only
        // T.
        throw (T) thrown;
    }
}
