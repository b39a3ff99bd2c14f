/*
 * Draws the library's action bar for whichever view is shown, reusing or inflating the tab bar
 * content. Clicks on the Downloads and back buttons go into buttonClickSubject, exposed as
 * onButtonClicked. actionBar chooses back-button and button visibility. setTopBar reads layout
 * settings from the user profile's app config, sets up the bar and returns a Single with the mini
 * player wrapped in ExtraContents. onDestroyView drops the held context, inflater, profile and
 * logo provider, after which setTopBar returns null.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.ActionBarProvider.ButtonClick
import fi.selbenix.booklibraryui.ActionBarProvider.ExtraContents
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile
) : ActionBarProvider {
    /**
     * Nullable so onDestroyView can release them while this object is still referenced.
     */
    private var context: Context? = context
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()

    /**
     * A PublishSubject does not replay, so a subscriber sees only clicks emitted after it
     * subscribed.
     */
    private val buttonClickSubject = PublishSubject.create<ButtonClick>()
    val onButtonClicked: Observable<ButtonClick> = buttonClickSubject

    // The featured view shows the logo; every other view gets a back button.
    override fun actionBar(
        offlineBooksContainerView: Int?,
        selectedTab: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup
    ): Single<ExtraContents>? =
        when (offlineBooksContainerView) {
            // Featured view: no back button and no buttons; null container and null tab: back
            // button plus buttons; any other case: back button only.
            fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_featured -> setTopBar(
                actionBarView,
                showBackButton = false,
                showButtons = false,
            )
            else -> setTopBar(
                viewGroup = actionBarView,
                showBackButton = true,
                showButtons = offlineBooksContainerView == null && selectedTab == null,
            )
        }

    private fun setTopBar(
        viewGroup: ViewGroup,
        showBackButton: Boolean,
        showButtons: Boolean,
    ): Single<ExtraContents>? {
        // Null here means onDestroyView already ran, and no bar is drawn.
        val layoutInflater = layoutInflater ?: return null
        val userProfile = userProfile ?: return null
        val context = context ?: return null
        val appLogoProvider = appLogoProvider ?: return null
        // Reusing an existing m_tabbar_content child keeps repeated calls from stacking a second
        // layout; otherwise it is inflated and attached to viewGroup.
        val binding =
            viewGroup.findViewById<View>(R.id.m_tabbar_content)?.let { inflateView ->
                MButtonsTabbarContentBinding.bind(inflateView)
            } ?: MButtonsTabbarContentBinding.inflate(layoutInflater, viewGroup, true)

        val topBarConfig = userProfile.appConfig?.topBarConfig

        val appLogo = binding.mAppLogo

        val navigationMode = userProfile.appConfig?.navigationMode ?: NavigationMode.AUTO
        val appLogoPosition =
            if (navigationMode == NavigationMode.WITH_BUTTONS) {
                AppLogoPosition.LEFT
            } else {
                userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
            }

        val buttons = mutableListOf<String>()
        val buttonClicks = mutableMapOf<String, () -> Unit>()

        // Downloads appears only when buttons are shown and a downloads config exists; its click
        // emits BookActions.
        if (showButtons && topBarConfig?.downloadsConfig != null) {
            buttons += "Downloads"
            buttonClicks["Downloads"] = {
                buttonClickSubject.onNext(ButtonClick.BookActions)
            }
        }
        // Front section buttons come after Downloads, and no callbacks for them are added to
        // buttonClicks here.
        if (showButtons) buttons += frontSectionButtons(topBarConfig)

        val onBackClicked = if (showBackButton) {
            {
                buttonClickSubject.onNext(ButtonClick.Back)
            }
        } else {
            null
        }
        // Uses the configured logo position directly, so with WITH_BUTTONS and a configured
        // position other than LEFT, the title mode and the appLogoPosition computed above can
        // differ.
        val titleMode = if (onBackClicked == null) {
            TopBarTitleMode.Logo(userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT)
        } else {
            TopBarTitleMode.Back
        }
        setupTopBarInView(
            viewGroup,
            topBarConfig = topBarConfig,
            buttons = buttons,
            titleMode = titleMode,
            callbacks = buttonClicks,
            onBackPress = onBackClicked,
        )

        // Only the view without a back button, the featured one, gets its logo adjusted.
        if (!showBackButton) {
            adjustAppLogo(
                context,
                appLogo,
                appLogoProvider = appLogoProvider,
                navigationMode = navigationMode,
                appLogoPosition = appLogoPosition,
            )
        }
        // Each value from the mini player Single is wrapped in ExtraContents for the library.
        return miniplayerView(binding.root).map { binding -> ExtraContents(binding) }
    }

    fun onDestroyView() {
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }
}
