/*
 * Builds list requests through the api and runs them as RxJava Singles, turning each outcome into
 * a result or a Failure tagged with its operation. Callers first create a request with a
 * make…Request method, then pass it to getAll, add or delete. Only status 200 counts as success.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Single

class ListAPINetworking(
    private val api: ListAPI,
    private val requestFactory: URLSingleFactory,
    private val bookshelfListParser: ListAPIParser,
) {
    fun makeGetAllRequest(): URLDownloadRequest = api.getAllRequest()

    fun makeAddRequest(add: Operation.Add): URLDownloadRequest =
        api.addRequest(add.list, add.item, add.body)

    fun makeDeleteRequest(delete: Operation.Delete): URLDownloadRequest =
        api.deleteRequest(delete.list, delete.item)

    fun getAll(request: URLDownloadRequest): Single<ListAPIDataContainer> {
        // Error mapping sits before flatMap, so only failures of the download itself become
        // NetworkError; BadData and BadStatus raised inside flatMap pass through unwrapped.
        return requestFactory
            .makeMemorySingle(request)
            .onErrorResumeNext { Single.error(Failure.NetworkError(Operation.GetAll, it)) }
            .flatMap { response ->
                if (response.statusCode == 200) {
                    try {
                        // The same UTF-8 string is parsed and stored as rawData, so the container
                        // keeps exactly the text behind the parsed data.
                        val body = response.bytes.toString(Charsets.UTF_8)
                        val compartments = bookshelfListParser.parse(body)

                        Single.just(
                            ListAPIDataContainer(
                                listAPIData = compartments,
                                rawData = body,
                            )
                        )
                    } catch (exception: Exception) {
                        // Any exception from decoding or parsing becomes BadData tagged with
                        // GetAll.
                        Single.error(Failure.BadData(Operation.GetAll, exception))
                    }
                } else {
                    // Any other status, for example 201 or 204, fails with BadStatus carrying that
                    // code.
                    Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                }
            }
    }

    /**
     * Succeeds with Unit only on status 200, ignoring the response body; failures carry this Add
     * operation.
     */
    fun add(add: Operation.Add, request: URLDownloadRequest): Single<Unit> {
        return requestFactory
            .makeMemorySingle(request)
            .onErrorResumeNext { Single.error(Failure.NetworkError(add, it)) }
            .flatMap { response ->
                if (response.statusCode == 200) {
                    Single.just(Unit)
                } else {
                    Single.error(Failure.BadStatus(add, response.statusCode))
                }
            }
    }

    /**
     * Same status handling as add, with failures tagged by this Delete operation.
     */
    fun delete(delete: Operation.Delete, request: URLDownloadRequest): Single<Unit> {
        return requestFactory
            .makeMemorySingle(request)
            .onErrorResumeNext { Single.error(Failure.NetworkError(delete, it)) }
            .flatMap { response ->
                if (response.statusCode == 200) {
                    Single.just(Unit)
                } else {
                    Single.error(Failure.BadStatus(delete, response.statusCode))
                }
            }
    }
}
