/*
 * Signs the user out by stopping sync and config updates, clearing editions downloads, and marking
 * analytics and debug info as signed out. It then drops the stored authorization and entitlements.
 * Finally it deletes the issues cache directory in the background and passes completion along to
 * run after that.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import fi.selbenix.common.IOUtils
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.service.LibrarySyncHolder

class LogOutInteractor(private val context: Context) {
    private val librarySync = LibrarySyncHolder.librarySync()
    private val userProfile = UserProfile.newInstance(context)
    private val issueDownloader = IssueDownloader

    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.entitlementsProvider.get()

    fun logOut(deleteFiles: Boolean = false, completion: () -> Unit) {
        librarySync?.cancelUpdates()
        Provider.appConfigUpdater.get()?.cancelUpdates()
        // Clean up editions downloads.
        Provider.editionsStandalone.get()?.cleanupOnLogout()
            // Without a standalone instance, delete the issues directly.
            ?: issueDownloader.deleteAllIssues(deleteFiles)
        LibraryAnalytics.setSignedIn(false)
        AppDebugInfoProviderHolder.getAppDebugInfoProvider()?.signedIn = false
        userProfile?.clearAuthorization()
        entitlementsProvider?.clearEntitlements()
        // The cache directory comes from the profile's storage location. With no profile,
        // completion runs at once on the calling thread.
        userProfile?.let {
            IOUtils.deleteDirQuietlyInBackground(
                DataStorage.issuesCacheDir(context, it.storageLocation()),
                completion
            )
        } ?: run { completion() }
    }
}
