/*
 * Shows one news section as a fragment: it paints the themed background, builds the top bar with
 * its miniplayer, and embeds a News3000Fragment for the section URL. The URL and NavigationSource
 * stored by newInstance are read back in onCreateView. If either is missing, only the bare layout
 * is shown. All config comes from the user profile loaded in onCreate. Top bar subscriptions go
 * into disposeBag, which is cleared for each view and disposed with the fragment.
 */
package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import io.reactivex.disposables.CompositeDisposable

class NewsSectionFragment : Fragment() {
    /**
     * Every config read below goes through this with safe calls, so a null profile skips both the
     * top bar and the feed.
     */
    private var userProfile: UserProfile? = null
    private lateinit var navigationSource: NavigationSource
    private val disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userProfile = UserProfile.newInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.m_news_section_fragment, container, false)
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        val arguments = requireArguments()
        // A missing URL returns the layout with only its background set; requireArguments throws
        // if the fragment was built without any arguments.
        val feedUrl = arguments.getString(URL_KEY) ?: return view

        // API 33 and above use the typed getParcelable; older versions use the deprecated form
        // with a safe cast, so a value of another type also ends in the early return.
        @Suppress("DEPRECATION")
        navigationSource =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {arguments.getParcelable(NAVIGATION_SOURCE_KEY, NavigationSource::class.java)} else {arguments.getParcelable<Parcelable>(
                NAVIGATION_SOURCE_KEY
            ) as? NavigationSource}) ?: return view

        // Kotlin skips the block when the profile or its appConfig is null, but runs it with a
        // null topBarConfig.
        userProfile?.appConfig?.topBarConfig.also { topBarConfig ->
            val buttons = frontSectionButtons(topBarConfig)
                // The returned subscription is kept in disposeBag so that onDestroyView can cancel
                // it with the view.
                manageMiniplayer(
                    setupTopBarInView(
                        view,
                        topBarConfig = topBarConfig,
                        buttons = buttons,
                        titleMode = titleModeFromNavigationSource(navigationSource, topBarConfig?.titleConfig),
                        onBackPress = { Provider.fragmentPresenter.last { it.popFragment() } }
                    )
                ).disposeIn(
                disposeBag
            )
        }

        // The feed is embedded only when the news config yields a client configuration for this
        // URL; otherwise the container stays empty.
        userProfile?.appConfig?.newsConfig?.newsFeedClientConfiguration(feedUrl)?.let {
            val n3kFragment = News3000Fragment.newInstance(-1, it, userProfile?.appConfig?.newsConfig?.feedConfig?.adSlotIdentifier, null, it.url, isDynamicContent = true)
            // replace swaps out any child fragment already in the container, such as one left from
            // an earlier view.
            childFragmentManager.commit {replace(R.id.m_n3k_fragment_container, n3kFragment) }
        }

        return view
    }

    override fun onDestroy() {
        // After dispose the bag is finished, and anything added to it later is disposed at once.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // clear cancels the current view's subscriptions but keeps the bag usable for the next
        // view.
        disposeBag.clear()
        super.onDestroyView()
    }

    companion object {
        const val URL_KEY = "url"
        const val NAVIGATION_SOURCE_KEY = "NAVIGATION_SOURCE_KEY"
        fun newInstance(sectionUrl: String, navigationSource: NavigationSource): NewsSectionFragment {
            val args = Bundle()
            args.putString(URL_KEY, sectionUrl)
            args.putParcelable(NAVIGATION_SOURCE_KEY, navigationSource)
            return NewsSectionFragment().also { it.arguments = args }
        }
    }
}
