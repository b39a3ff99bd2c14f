/*
 * Chooses a MIME type for a requested URL from its file extension. The platform MimeTypeMap is
 * asked first, and application/octet-stream is the answer when no type is found at all.
 */
package fi.selbenix.maggio.library.news;

import android.webkit.MimeTypeMap;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class NewsArticleHttpServerKt {
    public static final String mimeType(String url, MimeTypeMap mimeTypeMap) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(mimeTypeMap, "mimeTypeMap");
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
        if (fileExtensionFromUrl == null) {
            return "application/octet-stream";
        }
        // Lowercasing with Locale.ROOT turns "APP.JS" into "js" whatever the device locale is, so
        // upper-case extensions match both the map lookup and the comparisons below.
        String extension = fileExtensionFromUrl.toLowerCase(Locale.ROOT);
        String mimeTypeFromExtension = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (mimeTypeFromExtension != null) {
            return mimeTypeFromExtension;
        }
        // Fallbacks for extensions the platform map does not know
        if (Intrinsics.areEqual(extension, "js")) {
            return "application/javascript";
        }
        if (Intrinsics.areEqual(extension, "ttf") || Intrinsics.areEqual(extension, "otf")) {
            return "application/font-sfnt";
        }
        return "application/octet-stream";
    }
}
