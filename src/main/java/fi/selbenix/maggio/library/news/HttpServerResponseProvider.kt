/*
 * Lets the embedded HTTP server delegate each request to one answering object.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD

/** Answers the requests that NewsArticleHttpServerImplementation receives. */
interface HttpServerResponseProvider {
    fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
