/*
 * Adapts the app config and the Editions configuration to IssueDownloader.ConfigProvider. Every
 * getter reads its source again on each call instead of keeping a copy.
 */
package fi.selbenix.editions

import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.editions.internal.service.IssueDownloader

/**
 * The downloader's settings: the data key and iv of the app config, and the configuration's
 * accuracy as the largest zoom of the pages.
 */
internal class IssueDownloaderConfigProvider(
    private val editions: Editions,
    private val appconfig: EditionsConfig,
) : IssueDownloader.ConfigProvider {
    override fun dataEncryptionIv(): String? = appconfig.iv

    override fun dataEncryptionKey(): String? = appconfig.key

    override fun issueMaxZoomFactor(): Float = editions.configuration.acquiredAccuracy

    /**
     * Debug mode is always reported as off.
     */
    override fun isDebug(): Boolean = false
}
