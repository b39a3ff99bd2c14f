/*
 * Singleton factory for DistributionServiceHelper instances, built from the queue, endpoints and
 * providers passed to configure. configure must run before either factory method, because every
 * field is lateinit and reading one earlier throws UninitializedPropertyAccessException.
 * newContentService targets the content server with no auth token and the issues ETag.
 * newPublicService targets serviceEndpoint with the current auth token and an ETag chosen by the
 * caller. The providers are lambdas, so server name, auth and issue list URL are read again on
 * each call rather than fixed at configure time.
 */
package fi.selbenix.maggio.library.service

import android.text.TextUtils
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

object DistributionServiceProvider : IDistributionServiceProvider {

    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var authProvider: () -> String?
    private lateinit var serverNameProvider: () -> String?
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var serviceEndpoint: String
    private lateinit var contentEndpointTemplate: String
    private lateinit var versionPrefix: String
    private lateinit var editionsIssueListUrlProvider: () -> String?

    fun configure(
        issuesEtagStore: IssuesEtagStore,
        authProvider: () -> String?,
        serverNameProvider: () -> String?,
        downloadQueue: IUrlDownloadQueue,
        serviceEndpoint: String,
        contentEndpointTemplate: String = "https://appdata.example/dist/%s",
        versionPrefix: String = "v4/",
        editionsIssueListUrlProvider: () -> String?
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.authProvider = authProvider
        this.serverNameProvider = serverNameProvider
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
        this.contentEndpointTemplate = contentEndpointTemplate
        this.versionPrefix = versionPrefix
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }

    override fun newContentService(): DistributionServiceHelper {
        val etag = issuesEtagStore.etag
        val serverName = serverNameProvider()
        val issueListUrl = editionsIssueListUrlProvider()
        // Throws only when both are null. Either one alone is enough, and the null one is still
        // passed to the helper.
        if (serverName == null && issueListUrl == null) {
            throw IllegalStateException("appconfig must contain a server name or an editions issue list url")
        }
        return DistributionServiceHelper(serverName, downloadQueue, contentEndpointTemplate, versionPrefix, authToken = null, etag, editionsIssueListUrlProvider())
    }

    override fun newPublicService(eTag: String?): DistributionServiceHelper {
        val auth = authProvider()
        // A null or empty token becomes null, so the helper gets no token rather than an empty
        // one.
        val authToken = if (TextUtils.isEmpty(auth)) null else auth
        return DistributionServiceHelper(serviceEndpoint, downloadQueue, contentEndpointTemplate, versionPrefix, authToken, eTag)
    }
}
