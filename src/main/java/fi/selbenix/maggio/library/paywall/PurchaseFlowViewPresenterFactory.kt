/*
 * Holds the shared dependencies of every purchase-flow page and puts them into each new presenter,
 * so a caller names only the asset and any overrides.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single

/**
 * Builds purchase-flow presenters for asset-pack pages named by the app configuration, each with
 * an interactor that buys and restores through the purchase manager.
 */
class PurchaseFlowViewPresenterFactory(
    private val httpServerPort: Int?,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {
    /**
     * closeListener runs when the page asks to close, before the presenter is disposed.
     */
    internal fun presenterFromAsset(
        asset: String,
        container: ViewGroup = containerView,
        configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
        mediaUploadHelper: WebViewMediaUploadHelper? = null,
        closeListener: (() -> Unit)? = null,
    ): PurchaseFlowViewPresenter {
        // The container defaults to the factory's containerView, and the configuration to a
        // default Configuration.
        val presenter = PurchaseFlowViewPresenter(
            httpServerPort,
            htmlProvider,
            AssetPackHtmlFile.File(asset),
            container,
            paywall,
            iapContext,
            accessInformation,
            configuration = configuration,
            mediaUploadHelper = mediaUploadHelper,
        )
        // The interactor is given the presenter, so it is made after the presenter and set as its
        // listener before the presenter is returned; every presenter gets its own interactor,
        // sharing the purchase manager and IAP context.
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, closeListener)
        return presenter
    }
}
