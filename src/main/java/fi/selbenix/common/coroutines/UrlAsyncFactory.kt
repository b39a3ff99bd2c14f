/*
 * Adapts the Rx URLSingleFactory to coroutines. makeMemory builds the request's Single on the
 * queue given to the constructor, then awaits it through valueOrThrow, which returns the response
 * or throws the failure.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.valueOrThrow

/**
 * Runs URLDownloadRequests on a queue from coroutines. Any HTTP status is returned; a download
 * that got no response throws its DownloadError. Cancelling the coroutine cancels the download.
 */
class UrlAsyncFactory(queue: IUrlDownloadQueue) {
    private val singleFactory = URLSingleFactory.make(queue)

    suspend fun makeMemory(request: URLDownloadRequest): URLDownloadMemoryResponse =
        singleFactory.makeMemorySingle(request).valueOrThrow()
}
