/*
 * Builds a one-button view model for a single catalog entry and pushes it to viewModelListener
 * whenever the entry, app config, product access, entitlement token or download state changes. The
 * constructor registers with the user profile, the access provider and the token stream, so
 * onDestroy must be called to undo all three. The button label depends first on isDownloading and
 * then on whether the issue is on disk. Its click hands the issue to interactionListener.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import io.reactivex.disposables.Disposable
import java.util.UUID

class LatestIssueViewInteractor(context: Context) : UserProfile.AppConfigListener, ProductAccessInformationProvider.UpdateListener, ProgressChangeHandler.SimpleListener {

    var issue: CatalogEntry? = null
        set(value) {
            field = value
            // Every assignment republishes at once, including null, which yields an empty button
            // list.
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    var viewModelListener: LatestIssueViewInteractorViewModelListener? = null
    var interactionListener: LatestIssueViewInteractionListener? = null
    /**
     * Construction throws IllegalStateException when no user profile can be obtained.
     */
    private val userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("could not get userprofile")
    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()
    private val productAccessInformationProvider = ProductAccessInformationProvider
    private var isDownloading = false
    private var tokenSubscription: Disposable? = null

    init {
        userProfile.addAppConfigListener(this)
        productAccessInformationProvider.setUpdateListener(this)

        // Each token emission rebuilds the view model like a config change. Without an
        // entitlements provider no subscription is made and tokenSubscription stays null.
        tokenSubscription = getEntitlementsProvider()?.jwtObservable?.subscribeBy(onNext = {
            onAppConfigUpdated()
        })
    }

    /**
     * Call when the view's owner is destroyed: the interactor stops hearing config, access and
     * token updates.
     */
    fun onDestroy() {
        userProfile.removeAppConfigListener(this)
        productAccessInformationProvider.removeUpdateListener(this)
        tokenSubscription?.dispose()
    }

    private fun getEntitlementsProvider(): EntitlementsProvider? {
        return Provider.entitlementsProvider.get()
    }

    private fun viewModel(): LatestIssueButtonsViewModel {
        val buttons = ArrayList<LatestIssueButtonViewModel>()

        // A local copy allows the smart cast and makes the click lambda keep the issue present at
        // build time rather than a later field value.
        val issue = this.issue
        if (issue == null) {
            return LatestIssueButtonsViewModel(buttons)
        }

        buttons.add(
            LatestIssueButtonViewModel(
                if (isDownloading) {
                    localeContext.getString(R.string.ui_notif_download_action_cancel)
                } else if (issue.isOnDisk) {
                    localeContext.getString(R.string.ui_read_issue_button_title)
                } else {
                    localeContext.getString(R.string.ui_download_issue_button_title)
                }, {
                    // All three labels share this callback; the listener decides whether to read,
                    // download or cancel.
                    interactionListener?.onReadOrDownloadIssue(issue)
                }, 0)
        )

        return LatestIssueButtonsViewModel(buttons)
    }

    /**
     * Call when user taps the view.
     */
    fun defaultActionClick() {
        interactionListener?.onCoverClick(issue)
    }

    override fun onAppConfigUpdated() {
        viewModelListener?.onViewModelUpdate(viewModel())
    }

    override fun onDownloadDone(issueId: UUID) {
        // Events for other issues are ignored; with no issue set, issue?.uuid is null and never
        // matches.
        if (issueId == issue?.uuid) {
            isDownloading = false
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onDownloadProgress(issueId: UUID) {
        // Only the first progress event for this issue flips the flag and republishes; later ticks
        // are skipped so the view model is not rebuilt on every progress update.
        if (issueId == issue?.uuid && !isDownloading) {
            isDownloading = true
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onDownloadStart(issueId: UUID) {
        if (issueId == issue?.uuid) {
            isDownloading = true
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onProductAccessUpdated() {
        onAppConfigUpdated()
    }

    interface LatestIssueViewInteractorViewModelListener {

        fun onViewModelUpdate(buttons: LatestIssueButtonsViewModel)

    }

    interface LatestIssueViewInteractionListener {

        fun onCoverClick(issue: CatalogEntry?)

        fun onReadOrDownloadIssue(issue: CatalogEntry?)

        fun onShowDetail(issue: CatalogEntry?)

        fun onOpenUrl(url: String)

        fun onSignIn(issue: CatalogEntry?)

    }
}
