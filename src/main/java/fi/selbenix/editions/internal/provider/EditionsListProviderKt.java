/*
 * Derives an id from a URL as its SHA-256 hash, so the same URL always maps to the same id.
 */
package fi.selbenix.editions.internal.provider;

import fi.selbenix.common.Helpers;

import kotlin.jvm.internal.Intrinsics;

public final class EditionsListProviderKt {
    static final String urlToId(String url) {
        String sha256Hash = Helpers.sha256Hash(url);
        Intrinsics.checkNotNullExpressionValue(sha256Hash, "sha256Hash(...)");
        return sha256Hash;
    }
}
