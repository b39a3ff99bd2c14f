/*
 * Runs a NanoHTTPD server on the given port and passes every request session to the
 * HttpServerResponseProvider, returning its Response unchanged.
 */
package fi.selbenix.maggio.library.news;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import kotlin.jvm.internal.Intrinsics;

public final class NewsArticleHttpServerImplementation extends NanoHTTPD {
    private final HttpServerResponseProvider responseProvider;

    public NewsArticleHttpServerImplementation(HttpServerResponseProvider httpServerResponseProvider, int port) {
        // Java requires the superclass constructor to run first, so the port reaches NanoHTTPD
        // before the provider is null-checked.
        super(port);
        Intrinsics.checkNotNullParameter(httpServerResponseProvider, "responseProvider");
        this.responseProvider = httpServerResponseProvider;
    }

    @Override // fi.iki.elonen.NanoHTTPD
    public Response serve(NanoHTTPD.IHTTPSession session) {
        if (session != null) {
            return this.responseProvider.handleRequest(session);
        }
        // A null session never reaches the provider and instead gets a 500 response with an empty
        // text/html body.
        NanoHTTPD.Response newFixedLengthResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/html", "");
        Intrinsics.checkNotNullExpressionValue(newFixedLengthResponse, "newFixedLengthResponse(...)");
        return newFixedLengthResponse;
    }
}
