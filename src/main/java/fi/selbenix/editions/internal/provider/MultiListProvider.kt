/*
 * Refreshes several edition feeds together and merges them into one issues file. update runs a
 * SingleListProvider for each URL and waits for all of them with Single.zip. From their results
 * and the stored etags, it decides whether the merged file must be rebuilt. A rebuild runs
 * consolidateEditionsFeed on the background executor, and the combined etag is saved only when
 * that rebuild succeeds.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.EditionsListProviderKt.urlToId
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

internal class MultiListProvider(
    private val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    issuesEtagStore: IssuesEtagStore,
    issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    issuesJsonFileFactory: () -> File?,
    issuesOrgJsonFileFactory: (id:String) -> File?
) : EditionsProvider {

    private val issuesEtagStore: IssuesEtagStore
    private val issuesHashStore: IssuesHashStore
    /**
     * Supplies the merged output file; a null result makes consolidation fail with an error.
     */
    private val issuesJsonFileFactory: () -> File?
    private val issuesOrgJsonFileFactory: (id:String) -> File?

    override fun update(): Single<Boolean> {

        // Returned to the caller at once and completed later from the zip callback or its error
        // handler.
        val singleUpdateOperation : SingleSubject<Boolean> = SingleSubject.create()

        val updateResultSingleList = urlList.map {  url->
            SingleListProvider(
                url,
                downloadQueue,
                issuesEtagStore,
                issuesHashStore,
                backgroundExecutor,
                issuesOrgJsonFileFactory
            ).update()
        }
        val zippedUpdateResults = Single.zip(updateResultSingleList) { arrayOfOutboundValues->
            val updateResultForIList = arrayOfOutboundValues.filterIsInstance<Boolean>()
            // Combined etag: the per-feed etags in URL order with nulls dropped, joined by
            // underscores, so etags "a", null and "c" give "a_c".
            val multiEtag = urlList.map{urlToId(it)}.map{
                issuesEtagStore.etagForFeedId(it)
            }.filterNotNull().joinToString("_")
            // The rebuild is skipped only when no feed reported new data and the combined etag
            // equals a non-empty stored one; a missing or empty stored etag always forces a
            // rebuild.
            if(updateResultForIList.contains(true).not() &&
                issuesEtagStore.etag == multiEtag &&
                issuesEtagStore.etag?.isNotEmpty() == true
            ) {
                singleUpdateOperation.onSuccess(false)
            }
            else {
                consolidateEditionsFeed().success {
                    issuesEtagStore.etag=multiEtag
                    singleUpdateOperation.onSuccess(true)
                }.error {
                    // Clearing the stored etag makes the next update rebuild even when no feed has
                    // changed.
                    issuesEtagStore.etag = null
                    singleUpdateOperation.onError(it)
                }
            }

        }
        // Zip fails as soon as any per-URL update fails; that error goes to the caller, and no
        // consolidation runs.
        zippedUpdateResults.error {
            singleUpdateOperation.onError(it)
        }




        return singleUpdateOperation
    }


    private fun consolidateEditionsFeed():Single<Unit>{
        val operation = SingleSubject.create<Unit>()
        backgroundExecutor.execute {
            try {
                val feedFile = issuesJsonFileFactory()
                if(feedFile==null) {
                    operation.onError(Exception("could not get issues.json file"))
                }
                else {
                    // The temp file is created next to the target, so the merged file is replaced
                    // only by the final rename, after the temp file has been fully written.
                    val tempFile =File.createTempFile("temp-issues", null, feedFile.parentFile)
                    val outputStream = FileOutputStream(tempFile)
                    val editionsConsolidator = FeedConsolidator(
                        IssuesFileStreamDestinationInterface(outputStream, tempFile)
                    )
                    editionsConsolidator.open()
                    val ids = urlList.map{urlToId(it)}
                    ids.forEach {
                        // Per-organization files are appended in URL order; an id whose file
                        // factory returns null is skipped and does not fail the merge.
                        editionsConsolidator.append(issuesOrgJsonFileFactory(it ) ?:return@forEach)
                    }
                    editionsConsolidator.close()
                    // renameTo reports failure by returning false instead of throwing, so that
                    // case is turned into an explicit error here.
                    val result = tempFile.renameTo(feedFile)
                    if(result) {
                        operation.onSuccess(Unit)
                    }else{
                        operation.onError(Exception("Unable to save merged issues to json file"))
                    }
                }
            }catch (it:Exception){
                operation.onError(it)
            }
        }
        return operation
    }

    init {
        this.issuesEtagStore = issuesEtagStore
        this.issuesHashStore = issuesHashStore
        this.issuesJsonFileFactory = issuesJsonFileFactory
        this.issuesOrgJsonFileFactory = issuesOrgJsonFileFactory
    }


}
