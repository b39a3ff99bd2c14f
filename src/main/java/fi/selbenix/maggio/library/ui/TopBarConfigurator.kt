/*
 * Sets up an Android top bar. It shows or hides the back button, the logo or title, and the tool
 * buttons, tints them from an optional TopBarConfig, and wires their click actions.
 * setupTopBarInView drives the flow: it runs configureTopBar, which calls configureTitle and
 * toolButtonsFromView, and then configureTopBarButtonsActions. The same string ids such as
 * "Search" key the enabled list, toggle states, tints, callbacks and the view lookup in
 * topBarButtonForId. miniplayerView inflates the miniplayer into its container once and caches the
 * binding per container. manageMiniplayer feeds audio playback states into a controller for that
 * binding until the returned Disposable is disposed.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * The when picks only the first matching branch. In WITH_BUTTONS mode it only changes the scale
 * type and left margin. The drawable, visibility and click listener are left as they are there,
 * even when the provider has a drawable.
 */
fun adjustAppLogo(
    context: Context,
    appLogoView: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    pageScroller: LibraryPageScroller? = null
) {
    // A null appLogoView matches no branch, so the call then does nothing.
    when {
        navigationMode == NavigationMode.WITH_BUTTONS && appLogoView != null -> {
            // App logo is always shown on the left side when the library/navigation mode is with buttons
            val layoutParams = appLogoView.layoutParams as LinearLayout.LayoutParams
            appLogoView.scaleType = ImageView.ScaleType.FIT_START
            layoutParams.leftMargin = context.resources.getDimension(
                R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons
            ).toInt()
        }

        appLogoProvider.getAppLogoDrawable() != null && appLogoView != null -> {
            appLogoView.setImageDrawable(appLogoProvider.getAppLogoDrawable())
            appLogoView.visibility = View.VISIBLE
            // Tapping the logo scrolls the current page to the top only when a pageScroller was
            // passed; otherwise the click does nothing.
            appLogoView.setOnClickListener {
                pageScroller?.scrollCurrentPageToTop()
            }
            val layoutParams = appLogoView.layoutParams as LinearLayout.LayoutParams
            if (appLogoPosition == AppLogoPosition.LEFT) {
                appLogoView.scaleType = ImageView.ScaleType.FIT_START
                layoutParams.leftMargin =
                    context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left)
                        .toInt()
            } else {
                appLogoView.scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams.leftMargin =
                    context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center)
                        .toInt()
            }
            // Setting the params back makes the view take the changed margin into account.
            appLogoView.layoutParams = layoutParams
        }

        appLogoView != null -> {
            // With no drawable from the provider, the logo is collapsed with GONE so it takes no
            // room in the row.
            appLogoView.visibility = View.GONE
        }
    }
}

/**
 * For Logo, Title and Back, exactly one of the left logo, centered logo or title is visible;
 * Hidden hides all three. The lookups are used without null checks, so the layout must contain all
 * three ids.
 */
private fun configureTitle(
    view: ViewGroup,
    topBarTitleMode: TopBarTitleMode,
    topBarConfig: TopBarConfig?
) {
    val leftAppLogoView = view.findViewById<ImageView>(R.id.m_app_logo)
    val centeredAppLogoView = view.findViewById<ImageView>(R.id.m_centered_app_logo)
    val titleView = view.findViewById<TextView>(R.id.m_appbar_title)
    when (topBarTitleMode) {
        is TopBarTitleMode.Logo -> {
            if (topBarTitleMode.logoPosition == AppLogoPosition.LEFT) {
                leftAppLogoView.visibility = View.VISIBLE
                centeredAppLogoView.visibility = View.GONE
            } else {
                val cachedView = centeredAppLogoView
                leftAppLogoView.visibility = View.GONE
                cachedView.visibility = View.VISIBLE

                // The centered logo must sit in a FrameLayout, or this cast throws.
                val layoutParams = cachedView.layoutParams as FrameLayout.LayoutParams
                // The configured width is turned into an Int before the dp-to-pixel conversion.
                topBarConfig?.logoWidth?.toInt()?.let {
                    // logo width is given in dp
                    layoutParams.width = Helpers.convertDpToPixels(cachedView.context, it).toInt()
                } ?: run {
                    // Without a configured width, the logo sizes itself to its drawable.
                    layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
                }
                cachedView.layoutParams = layoutParams
            }
            val logoView = if (topBarTitleMode.logoPosition == AppLogoPosition.LEFT) {
                leftAppLogoView
            } else {
                centeredAppLogoView
            }
            // Both positions get the drawable meant for a top bar with buttons, from a fresh
            // AppLogoProvider over the same config.
            logoView.setImageDrawable(
                AppLogoProvider(topBarConfig).getAppLogoDrawableForTopBarWithButtons()
            )
            titleView.visibility = View.GONE
        }
        is TopBarTitleMode.Title -> {
            leftAppLogoView.visibility = View.GONE
            centeredAppLogoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.text = topBarTitleMode.title
            configureTitleView(topBarConfig, titleView, view)
        }
        TopBarTitleMode.Back -> {
            leftAppLogoView.visibility = View.GONE
            centeredAppLogoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            // The back label is read through LocaleContextHolder's context, not the view's
            // context.
            titleView.text = LocaleContextHolder.localeContext.getString(R.string.ui_back_button)
            configureTitleView(topBarConfig, titleView, view)
        }
        TopBarTitleMode.Hidden -> {
            leftAppLogoView.visibility = View.GONE
            centeredAppLogoView.visibility = View.GONE
            titleView.visibility = View.GONE
        }
    }
}

/**
 * With a titleConfig, font, size in sp and colour all come from it. Without one, only the colour
 * changes, falling back from the back button colour to the default foreground. The font and size
 * then stay as the layout set them.
 */
private fun configureTitleView(
    topBarConfig: TopBarConfig?,
    titleView: TextView,
    view: ViewGroup
) {
    topBarConfig?.titleConfig?.let { titleConfig ->
        titleView.typeface = typeface(titleConfig.font)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size.toFloat())
        titleView.setTextColor(titleConfig.colorGroup.colorForCurrentTheme(view.context))
    } ?: run {
        val textColor = topBarConfig?.backButtonColor?.colorForCurrentTheme(view.context)
            ?: ColorGroup.defaultForeground.colorForCurrentTheme(view.context)
        titleView.setTextColor(textColor)
    }
}

/**
 * setupTopBarInView never passes titleAndButtonsEnabled, so through that path it is always true
 * and button visibility rests only on enabledButtonIds.
 */
private fun configureTopBar(
    view: ViewGroup,
    topBarConfig: TopBarConfig?,
    hasBackButton: Boolean = false,
    titleAndButtonsEnabled: Boolean = true,
    enabledButtonIds: List<String>,
    toggleStates: Map<String, Boolean>,
    topBarTitleMode: TopBarTitleMode
) {
    val context = view.context
    val backButton = view.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    backButton.isVisible = hasBackButton
    // The back button is retinted only when the config gives a back button colour; otherwise it
    // keeps its current tint.
    topBarConfig?.backButtonColor?.colorForCurrentTheme(context)?.let {
        backButton.setTintColorFromInt(it)
    }

    configureTitle(view, topBarTitleMode, topBarConfig)

    val tabBarButtonImagesProvider = TabBarButtonImagesProvider(topBarConfig)
    // Only buttons found in the layout are visited. A button is shown and enabled only when
    // titleAndButtonsEnabled holds and its id is listed; every other found button is hidden and
    // disabled.
    toolButtonsFromView(view).forEach { (id, button) ->
        if (titleAndButtonsEnabled && enabledButtonIds.contains(id)) {
            button.visibility = View.VISIBLE
            button.isEnabled = true
            if (TopBarButtonIds.isToggleButton(id)) {
                // A missing toggle state counts as off. For example, a Bookmark id absent from
                // toggleStates gets its off-state drawable.
                val state = toggleStates[id] ?: false
                val drawable = tabBarButtonImagesProvider.drawableForToggleButtonId(id, state)
                // When the provider has no drawable for the id, the image from the layout stays.
                drawable?.let { button.setImageDrawable(it) }
            } else {
                val drawable = tabBarButtonImagesProvider.drawableForButtonId(id)
                drawable?.let { button.setImageDrawable(it) }
            }

            // Tints are applied only when a config exists. Each id reads its own colour group, and
            // Bookmark picks selected or unselected by the same toggle state used for its
            // drawable. Ids not named here give null.
            topBarConfig?.let { config ->
                val searchTintColor = when (id) {
                    "Search" -> config.searchConfig?.searchColorGroup?.colorForCurrentTheme(
                        context
                    )

                    "Share" -> config.shareArticleConfig?.colorGroup?.colorForCurrentTheme(
                        context
                    )

                    "Bookmark" -> if (toggleStates[id] == true) {
                        config.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(
                            context
                        )
                    } else {
                        config.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(
                            context
                        )
                    }

                    "Downloads" -> config.downloadsConfig?.colorGroup?.colorForCurrentTheme(
                        context
                    )

                    "Settings" -> config.settingsConfig?.colorGroup?.colorForCurrentTheme(
                        context
                    )

                    "Notifications" -> config.notificationsConfig?.colorGroup?.colorForCurrentTheme(
                        context
                    )

                    else -> null
                }
                button.setTintColorFromInt(searchTintColor)
            }
        } else {
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }
    // The light colour of the group is used whatever the current theme, unlike the tints, which
    // use colorForCurrentTheme.
    topBarConfig?.backgroundColor?.let { backgroundColor ->
        view.setBackgroundColor(backgroundColor.light)
    }

    // The miniplayer is hidden once its binding is available. Failures, such as books not being
    // configured or the container missing, are ignored. The subscription's Disposable is not kept.
    miniplayerView(view).subscribeBy(
        onSuccess = {
            it.root.visibility = View.GONE
        },
        onError = {
        }
    )
}

/**
 * The back button, logo and title all call onBackButtonPress. When it is null, tapping them does
 * nothing.
 */
fun configureTopBarButtonsActions(
    bar: View,
    topBarConfig: TopBarConfig?,
    callbacks: Map<String, () -> Unit>,
    onBackButtonPress: (() -> Unit)? = null
) {
    val appLogoView = bar.findViewById<ImageView>(R.id.m_app_logo)
    val appTitleTopBar = bar.findViewById<TextView>(R.id.m_appbar_title)
    bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener {
        onBackButtonPress?.invoke()
    }
    // the logo and the title perform the back navigation action too
    appLogoView.setOnClickListener {
        onBackButtonPress?.invoke()
    }
    appTitleTopBar.setOnClickListener {
        onBackButtonPress?.invoke()
    }

    // Missing search settings fall back to an empty template and default colours. The search
    // button colour falls back to the default background, and the page background falls back to
    // the default foreground.
    val searchBlock: () -> Unit = {
        val searchBaseUrlTemplate = topBarConfig?.searchConfig?.searchBaseUrlTemplate ?: ""
        val searchColor =
            topBarConfig?.searchConfig?.searchColorGroup ?: ColorGroup.defaultBackground
        val searchNewsFragment = SearchNewsFragment.create(
            baseUrlTemplate = searchBaseUrlTemplate,
            title = "Search",
            searchButtonColor = searchColor,
            openExternalLinksInWebView = true,
            backgroundColor = topBarConfig?.backgroundColor ?: ColorGroup.defaultForeground
        )
        Provider.fragmentPresenter.last {
            it.presentFragment(searchNewsFragment, "Search")
        }
    }

    // Defaults exist only for Settings, Notifications and Search. Notifications does nothing by
    // default. Share, Bookmark and Downloads get an action only through callbacks.
    val defaultButtonMap = mutableMapOf<String, () -> Unit>(
        "Settings" to {
            val backgroundColor =
                topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground
            val foregroundColor =
                topBarConfig?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground
            val settingsFragment =
                SettingsPageFragment.newInstance(true, backgroundColor, foregroundColor)
            Provider.fragmentPresenter.last {
                it.presentFragment(settingsFragment, "Settings")
            }
        },
        "Notifications" to {
        },
        "Search" to searchBlock
    )

    // A caller callback replaces the default with the same id, for example a custom Search. Ids
    // with no default are added.
    callbacks.forEach { buttonId, callback ->
        defaultButtonMap[buttonId] = callback
    }
    // This resolves to the private two-argument overload, because the arguments are a View and a
    // map of actions.
    configureTopBarButtonsActions(bar, defaultButtonMap)
}

/**
 * Each found button gets a listener that looks up its action on every tap. An id with no action
 * makes the tap do nothing.
 */
private fun configureTopBarButtonsActions(view: View, buttonActions: Map<String, () -> Unit>) {
    toolButtonsFromView(view).forEach { (id, button) ->
        button.setOnClickListener {
            buttonActions[id]?.invoke()
        }
    }
}

fun setupTopBarInView(
    view: View,
    topBarConfig: TopBarConfig?,
    buttons: List<String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<String, Boolean> = emptyMap(),
    callbacks: Map<String, () -> Unit> = emptyMap(),
    onBackPress: (() -> Unit)? = null
): ViewGroup {
    val contentView = view.findViewById<ViewGroup>(R.id.m_tabbar_content)
    // The back button is shown exactly when onBackPress is given, so a visible back button always
    // has a handler.
    configureTopBar(
        contentView,
        topBarConfig,
        hasBackButton = onBackPress != null,
        enabledButtonIds = buttons,
        toggleStates = toggleState,
        topBarTitleMode = titleMode
    )
    // Actions are wired on the same content group that was just configured, and that group is
    // returned to the caller.
    configureTopBarButtonsActions(contentView, topBarConfig, callbacks, onBackPress)
    return contentView
}

/**
 * Maps the six known string ids to view ids. An unknown id gives null, and so does a known id
 * whose view is not in this layout.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    val id = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Share" -> R.id.m_appbar_share_button
        "Settings" -> R.id.m_appbar_settings_button
        "Downloads" -> R.id.m_appbar_downloads_button
        "Notifications" -> R.id.m_appbar_notifications_button
        else -> null
    }
    return id?.let { topBarView.findViewById(id) }
}

/**
 * Only buttons present in the view end up in the map, so callers iterate over found buttons alone.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val map = mutableMapOf<String, ImageButton>()
    topBarButtonForId(view, "Search")?.let { map["Search"] = it }
    topBarButtonForId(
        view,
        "Notifications"
    )?.let { map["Notifications"] = it }
    topBarButtonForId(view, "Settings")?.let { map["Settings"] = it }
    topBarButtonForId(view, "Share")?.let { map["Share"] = it }
    topBarButtonForId(view, "Bookmark")?.let { map["Bookmark"] = it }
    topBarButtonForId(view, "Downloads")?.let { map["Downloads"] = it }
    return map
}

/**
 * The Single fails when no book library controller is configured or the container is missing.
 * Otherwise it returns the binding cached for that container, inflating and attaching one on first
 * use. Repeated calls therefore never add a second miniplayer.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle().map { hasBooks ->
        if (!hasBooks) {
            throw Exception("Books is not configured")
        }
        val contentView = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")
        // the miniplayer is inflated only once per container
        BindingCacheHolder.miniplayerCache.getOrPut(contentView) {
            BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(contentView.context), contentView, true)
        }
    }
}

/**
 * Builds a controller with the progress bar at the top over the shared binding. It then forwards
 * every state emitted by the audio player gateway to onPlaybackStateChanged. The caller owns the
 * returned Disposable and must dispose it to stop the updates.
 */
fun manageMiniplayer(topBarView: ViewGroup): Disposable {
    return miniplayerView(topBarView)
        .map { binding ->
            MiniplayerController(binding).apply {
                applyConfiguration(
                    MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.TOP)
                )
            }
        }
        .toObservable()
        .flatMap { miniplayerController ->
            Provider.bookLibraryController.single.toObservable().flatMap { (bookLibraryController) ->
                bookLibraryController?.audioPlayerGateway?.state?.map { state ->
                    miniplayerController to state
                }
            }
        }
        .subscribeBy { (miniplayerController, state) ->
            miniplayerController.onPlaybackStateChanged(state)
        }
}
