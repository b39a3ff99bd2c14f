/*
 * Builds a MultiListProvider from one URL per organization and two file lookups, one for the
 * merged list and one for a list per id, and hands update() straight to it. The lookups call
 * storageLocationProvider each time they run, so they follow a change of storage option made after
 * construction.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.Single
import java.util.Locale
import java.util.concurrent.Executor

/**
 * The legacy issue lists of the given organizations, fetched from templateUrl with the
 * organization in place of its "%s", merged into issues.json.
 */
class EditionsListProvider(
    private val context: Context,
    templateUrl: String,
    orgIds: List<String>,
    networking: AppdataNetworking,
    issuesEtagStore: IssuesEtagStore,
    issuesHashStore: IssuesHashStore,
    fsExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
) : EditionsProvider {
    private val provider = MultiListProvider(
        orgIds.map { String.format(Locale.ENGLISH, templateUrl, it) },
        networking,
        issuesEtagStore,
        issuesHashStore,
        fsExecutor,
        { DataStorage.issuesJsonFile(context, storageLocationProvider()) },
        { id -> DataStorage.issuesJsonFile(context, id, storageLocationProvider()) },
    )

    override fun update(): Single<Boolean> = provider.update()
}
