/*
 * Parses an app configuration JSON string into an existing AppConfig, setting one group of its
 * fields at a time: colors, UI metrics, news, tabs, CMP settings, top and bottom bars, miniplayer
 * and books. The parse method drives the sequence, and each private step writes its own fields, so
 * the passed AppConfig is the shared state. Later steps read what earlier ones wrote or what was
 * already on the config: UI title styles read the tab bar colors, tab parsing reads
 * tabConfigurations, and settings read externalCmpConfigJson. Colors throughout go through
 * colorGroupParser, which accepts either one color string or a dark/light object and falls back to
 * resource colors or fixed defaults. Any exception stops parsing and is logged, and fields set up
 * to that point stay in place.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.getColorString
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.nonEmptyString
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.news.ArticleViewTopBarScrollBehavior
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.ArticleConfig
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ButtonConfig
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.SectionConfig
import fi.selbenix.maggio.library.ui.config.TitleConfig
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import java.net.URL
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context, which is used to resolve fallback colors from resources via
 * ContextCompat.getColor. No parsing state is kept between calls, so one instance can parse
 * several documents.
 */
class AppConfigParser(private val context: Context) {

    /**
     * Reads the color under key in one of two forms. A nested object needs both dark and light
     * entries and gives ColorGroup(dark, light). Otherwise a single string is used for both
     * halves. Returns null when the key is not an object and nonEmptyString yields nothing, or
     * when the object lacks dark or light. An object with only dark therefore gives null. A
     * present but unparseable color string makes Color.parseColor throw IllegalArgumentException,
     * which is not caught here.
     */
    private fun colorGroupParser(
        key: String,
        obj: JSONObject
    ): ColorGroup? {
        val nested = obj.optJSONObject(key)
        if (nested == null) {
            // A plain string becomes the same color for the dark and the light half.
            val single = obj.nonEmptyString(key) ?: return null
            val color = Color.parseColor(single.getColorString())
            return ColorGroup(color, color)
        }

        // Both variants are required. If either is absent the whole group is null, and callers
        // then either use a default or keep the null.
        val dark = nested.getOptColor("dark") ?: return null
        val light = nested.getOptColor("light") ?: return null

        return ColorGroup(dark, light)
    }

    /**
     * Non-null variant that returns group when obj is null or when the nullable parser yields null
     * for key. A malformed dark/light object therefore quietly becomes the fallback.
     */
    private fun colorGroupParser(
        key: String,
        obj: JSONObject?,
        group: ColorGroup
    ): ColorGroup {
        return obj?.let { colorGroupParser(key, it) } ?: group
    }

    /**
     * Reads a required string and passes it through the shared getColorString helper. getString
     * throws JSONException if the key is missing, which getOptColor rules out with its has check.
     */
    private fun JSONObject.getColorString(key: String) = getString(key).getColorString()

    /**
     * Returns null for a missing key so colorGroupParser can require both dark and light.
     */
    private fun JSONObject.getOptColor(key: String): Int? {
        return if (has(key)) Color.parseColor(getColorString(key)) else null
    }

    /**
     * Always yields a ColorGroup. A missing key gives ColorGroup(default), and so does a present
     * key that colorGroupParser cannot turn into a group.
     */
    private fun JSONObject.getColorWithFallBack(key: String, default: Int): ColorGroup =
        if (has(key)) colorGroupParser(key, this, ColorGroup(default)) else ColorGroup(default)

    /**
     * Returns null instead of throwing when obj is null or lacks key. A present value of the wrong
     * type still makes getJSONArray throw.
     */
    private fun getJSONArray(key: String, obj: JSONObject?): JSONArray? =
        if (obj != null && obj.has(key)) obj.getJSONArray(key) else null

    /**
     * Same null-on-absence rule as getJSONArray, for nested objects.
     */
    private fun getJSONObject(key: String, obj: JSONObject?): JSONObject? =
        if (obj != null && obj.has(key)) obj.getJSONObject(key) else null

    /**
     * Builds the AppColorConfiguration from top-level keys. Each color falls back to a theme
     * resource color, or to Color.TRANSPARENT, when its key is absent. This must run before
     * parseUIConfiguration, which reads the tab bar title colors set here.
     */
    private fun parseColorsConfiguration(config: AppConfig, obj: JSONObject) {
        val newsTitleColor = obj.getColorWithFallBack(
            "news_title_color",
            ContextCompat.getColor(context, R.color.m_latest_issues_news_title_color),
        )
        val libraryTintColor = obj.getColorWithFallBack(
            "library_tint_color",
            ContextCompat.getColor(context, R.color.m_default_color_accent),
        )

        val newsBackgroundColor = obj.getColorWithFallBack(
            "news_background_color",
            Color.TRANSPARENT,
        )
        val thumbnailTitleColor = obj.getColorWithFallBack(
            "thumbnail_title_color",
            ContextCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color),
        )
        val libraryBackgroundColor = obj.getColorWithFallBack(
            "library_background_color",
            ContextCompat.getColor(context, R.color.m_window_bg_color),
        )
        val productBackgroundColor = obj.getColorWithFallBack(
            "product_background_color",
            Color.TRANSPARENT,
        )
        val primaryButtonTextColor = obj.getColorWithFallBack(
            "primary_button_text_color",
            ContextCompat.getColor(context, R.color.m_button_text),
        )
        val primaryButtonTintColor = obj.getColorWithFallBack(
            "primary_button_tint_color",
            ContextCompat.getColor(context, R.color.m_button_background),
        )
        val purchaseButtonTextColor = obj.getColorWithFallBack(
            "purchase_button_text_color",
            ContextCompat.getColor(context, R.color.m_special_button_text),
        )
        val purchaseButtonTintColor = obj.getColorWithFallBack(
            "purchase_button_tint_color",
            ContextCompat.getColor(context, R.color.m_special_button_background),
        )
        val mainIssuesBackgroundColor = obj.getColorWithFallBack(
            "main_issues_background_color",
            ContextCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2),
        )
        val secondaryIssuesTitleColor = obj.getColorWithFallBack(
            "secondary_issues_title_color",
            ContextCompat.getColor(context, R.color.m_secondary_latest_issues_title_color),
        )
        val issueDetailBackgroundColor = obj.getColorWithFallBack(
            "issue_detail_background_color",
            Color.TRANSPARENT,
        )
        val primaryButtonBackgroundColor = obj.getColorWithFallBack(
            "primary_button_background_color",
            Color.TRANSPARENT,
        )
        val purchaseButtonBackgroundColor = obj.getColorWithFallBack(
            "purchase_button_background_color",
            Color.TRANSPARENT,
        )
        val secondaryIssuesBackgroundColor = obj.getColorWithFallBack(
            "secondary_issues_background_color",
            Color.TRANSPARENT,
        )
        val primaryButtonDisabledTextColor = obj.getColorWithFallBack(
            "primary_button_disabled_text_color",
            ContextCompat.getColor(context, R.color.m_button_text_disabled),
        )
        val purchaseButtonDisabledTextColor = obj.getColorWithFallBack(
            "purchase_button_disabled_text_color",
            ContextCompat.getColor(context, R.color.m_special_button_text),
        )
        val librarySegmentedControlTintColor = obj.getColorWithFallBack(
            "library_segmented_control_tint_color",
            ContextCompat.getColor(context, R.color.m_default_color_accent),
        )
        val primaryButtonHighlightedTextColor = obj.getColorWithFallBack(
            "primary_button_highlighted_text_color",
            ContextCompat.getColor(context, R.color.m_button_text),
        )
        val purchaseButtonHighlightedTextColor = obj.getColorWithFallBack(
            "purchase_button_highlighted_text_color",
            ContextCompat.getColor(context, R.color.m_special_button_text),
        )
        // Calls the non-null colorGroupParser directly. Because obj is non-null here, the result
        // matches what getColorWithFallBack would give.
        val tabBarBackgroundColor = colorGroupParser(
            "tab_bar_background_color",
            obj,
            ColorGroup(ContextCompat.getColor(context, R.color.m_tab_bar_background)),
        )
        val tabBarTintColor = obj.getColorWithFallBack(
            "tab_bar_tint_color",
            ContextCompat.getColor(context, R.color.m_tab_bar_title),
        )
        val tabBarSelectionViewColor = obj.getColorWithFallBack(
            "tab_bar_selection_view_color",
            ContextCompat.getColor(context, R.color.m_tab_bar_indicator),
        )
        val tabBarSelectedItemTitleColor = obj.getColorWithFallBack(
            "tab_bar_selected_item_title_color",
            ContextCompat.getColor(context, R.color.m_tab_bar_title),
        )
        val tabBarSelectedItemTintColor = obj.getColorWithFallBack(
            "tab_bar_selected_item_tint_color",
            ContextCompat.getColor(context, R.color.m_tab_bar_indicator),
        )
        val tabBarUnselectedItemTintColor = obj.getColorWithFallBack(
            "tab_bar_unselected_item_tint_color",
            ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected),
        )
        val tabBarUnselectedItemTitleColor = obj.getColorWithFallBack(
            "tab_bar_unselected_item_title_color",
            ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected),
        )
        val tabBarSelectionViewBackgroundColor = obj.getColorWithFallBack(
            "tab_bar_selection_view_background_color",
            Color.TRANSPARENT,
        )
        // Gradient colors are hex strings without a leading '#', which is added here, so
        // ["FF0000", "00FF00"] gives two colors. An absent key yields a single TRANSPARENT entry,
        // while a present but empty array yields no entries at all.
        val mainIssuesBackgroundGradientsColors = mutableListOf<Int>()
        if (obj.has("main_issues_background_gradient_colors")) {
            getJSONArray("main_issues_background_gradient_colors", obj)?.let { colorArray ->
                for (s in 0 until colorArray.length()) {
                    // Each entry must parse, or Color.parseColor throws and the whole parse stops
                    // in parse's catch.
                    mainIssuesBackgroundGradientsColors += Color.parseColor("#${colorArray.getString(s)}")
                }
            }
        } else {
            mainIssuesBackgroundGradientsColors += Color.TRANSPARENT
        }

        val tabBarColorConfiguration = TabBarColorConfiguration(
            tabBarBackgroundColor = tabBarBackgroundColor,
            tabBarTintColor = tabBarTintColor,
            tabBarSelectionViewColor = tabBarSelectionViewColor,
            tabBarSelectedItemTitleColor = tabBarSelectedItemTitleColor,
            tabBarSelectedItemTintColor = tabBarSelectedItemTintColor,
            tabBarUnselectedItemTintColor = tabBarUnselectedItemTintColor,
            tabBarUnselectedItemTitleColor = tabBarUnselectedItemTitleColor,
            tabBarSelectionViewBackgroundColor = tabBarSelectionViewBackgroundColor,
        )

        // Reader colors come from the nested maggio_reader object of the same root object.
        val readerColorConfiguration = parseReaderColorsConfiguration(obj)

        // Replaces any earlier colorsConfiguration as a whole rather than merging into it.
        config.colorsConfiguration = AppColorConfiguration(
            newsTitleColor = newsTitleColor,
            libraryTintColor = libraryTintColor,
            newsBackgroundColor = newsBackgroundColor,
            thumbnailTitleColor = thumbnailTitleColor,
            libraryBackgroundColor = libraryBackgroundColor,
            libraryProductBackgroundColor = productBackgroundColor,
            primaryButtonTextColor = primaryButtonTextColor,
            primaryButtonTintColor = primaryButtonTintColor,
            purchaseButtonTextColor = purchaseButtonTextColor,
            purchaseButtonTintColor = purchaseButtonTintColor,
            mainIssuesBackgroundColor = mainIssuesBackgroundColor,
            secondaryIssuesTitleColor = secondaryIssuesTitleColor,
            issueDetailBackgroundColor = issueDetailBackgroundColor,
            primaryButtonBackgroundColor = primaryButtonBackgroundColor,
            purchaseButtonBackgroundColor = purchaseButtonBackgroundColor,
            secondaryIssuesBackgroundColor = secondaryIssuesBackgroundColor,
            issueListPrimaryButtonDisabledTextColor = primaryButtonDisabledTextColor,
            issueListPurchaseButtonDisabledTextColor = purchaseButtonDisabledTextColor,
            librarySegmentedControlTintColor = librarySegmentedControlTintColor,
            issueListPrimaryButtonHighlightedTextColor = primaryButtonHighlightedTextColor,
            issueListPurchaseButtonHighlightedTextColor = purchaseButtonHighlightedTextColor,
            mainIssuesBackgroundGradientsColors = mainIssuesBackgroundGradientsColors.toIntArray(),
            tabBarColorConfiguration = tabBarColorConfiguration,
            readerColorConfiguration = readerColorConfiguration,
        )
    }

    /**
     * Reads active_spread_tint_color from the maggio_reader object. Every other case, including a
     * missing maggio_reader object, ends in the same resource color, so both branches share one
     * fallback.
     */
    private fun parseReaderColorsConfiguration(obj: JSONObject): ReaderColorConfiguration {
        val activeSpreadTintColor = ColorGroup(ContextCompat.getColor(context, R.color.m_spread_selection_frame_color))

        return ReaderColorConfiguration(
            activeSpreadTintColor = if (obj.has("maggio_reader") && obj.getJSONObject("maggio_reader").has("active_spread_tint_color")) {
                obj.getJSONObject("maggio_reader").getColorWithFallBack(
                    "active_spread_tint_color",
                    ContextCompat.getColor(context, R.color.m_spread_selection_frame_color),
                )
            } else {
                activeSpreadTintColor
            },
        )
    }

    /**
     * Reads tab bar metrics and title text styles. The indicator height falls back to 2 and each
     * padding to 20. Font sizes fall back to 18.0 and are converted to Float.
     */
    private fun parseUIConfiguration(config: AppConfig, obj: JSONObject) {
        val tabBarSelectionViewHeight = obj.optInt("tab_bar_selection_view_height", 2)
        val tabBarViewTopPadding = obj.optInt("tab_bar_view_top_padding", 20)
        val tabBarViewBottomPadding = obj.optInt("tab_bar_view_bottom_padding", 20)

        // Font names and weights may be absent. typefaceWith decides which of them applies.
        val tabBarSelectedItemTitleFontName = obj.optString("tab_bar_selected_item_title_font_name").ifNotNullOrBlank()
        val tabBarSelectedItemTitleFontSize = obj.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val tabBarSelectedItemTitleFontWeight = obj.optString("tab_bar_selected_item_title_font_weight").ifNotNullOrBlank()
        val tabBarUnSelectedItemTitleFontName = obj.optString("tab_bar_unselected_item_title_font_name").ifNotNullOrBlank()
        val tabBarUnSelectedItemTitleFontSize = obj.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat()
        val tabBarUnSelectedItemTitleFontWeight = obj.optString("tab_bar_unselected_item_title_font_weight").ifNotNullOrBlank()
        // typefaceFactory is a lambda, so the typeface is only created when the style invokes it.
        // The title color comes from the colors parsed earlier and is TRANSPARENT only if
        // colorsConfiguration or its tab bar part is null.
        val tabBarSelectedItemTitleStyle = TextViewStyle(
            typefaceFactory = { typefaceWith(tabBarSelectedItemTitleFontName, tabBarSelectedItemTitleFontWeight) },
            textSizeSP = tabBarSelectedItemTitleFontSize,
            color = config.colorsConfiguration?.tabBarColorConfiguration?.tabBarSelectedItemTitleColor ?: ColorGroup(Color.TRANSPARENT),
        )

        val tabBarSelectedUnselectedItemTitleStyle = TextViewStyle(
            typefaceFactory = { typefaceWith(tabBarUnSelectedItemTitleFontName, tabBarUnSelectedItemTitleFontWeight) },
            textSizeSP = tabBarUnSelectedItemTitleFontSize,
            color = config.colorsConfiguration?.tabBarColorConfiguration?.tabBarUnselectedItemTitleColor ?: ColorGroup(Color.TRANSPARENT),
        )
        config.appUiConfiguration = AppUiConfiguration(
            tabBarSelectedIndicatorHeightDP = tabBarSelectionViewHeight,
            tabBarViewTopPaddingDP = tabBarViewTopPadding,
            tabBarViewBottomPaddingDP = tabBarViewBottomPadding,
            tabBarSelectedItemTitleStyle = tabBarSelectedItemTitleStyle,
            tabBarUnselectedItemTitleStyle = tabBarSelectedUnselectedItemTitleStyle,
        )
    }

    /**
     * Without a news object nothing is set, and config.newsConfig keeps its earlier value. When
     * articles_base_url is present, a remote article config is built from this news object;
     * otherwise remoteArticlesConfig is null.
     */
    private fun parseNewsConfig(config: AppConfig, obj: JSONObject?) {
        if (obj == null) {
            return
        }
        val articlesRemoteConfig = if (obj.has("articles_base_url")) {
            // A malformed URL throws MalformedURLException, which ends the whole parse in parse's
            // catch.
            val base = URL(obj.getString("articles_base_url"))

            // The news object is passed as the site-specific half with no basic half, so
            // mergeJSONDict returns it unchanged.
            val articlesDisplayConfiguration = parseArticlesDisplayConfig(null, obj)
            // Fixed dark/light defaults. They are used only when default_browser_colors lacks a
            // key or holds an invalid group.
            val backgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
            val tintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
            val activityIndicatorColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
            val toolbarSeparatorColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))

            var articlesDisplayConfig = articlesDisplayConfiguration
            // default_browser_colors overrides only the four browser colors. A key missing from it
            // takes the fixed default above, not the value already parsed from the news object.
            // The counter, paymeter, close mode and zoom settings are copied over unchanged.
            if (obj.has("default_browser_colors")) {
                val browserColorsObj = obj.getJSONObject("default_browser_colors")
                articlesDisplayConfig = NewsArticlesDisplayConfiguration(
                    articleBrowserBackgroundColor = colorGroupParser("article_browser_background_color", browserColorsObj, backgroundColor),
                    articleBrowserTintColor = colorGroupParser("article_browser_tint_color", browserColorsObj, tintColor),
                    articleBrowserForegroundColor = colorGroupParser("article_browser_foreground_color", browserColorsObj, activityIndicatorColor),
                    articleBrowserDividerColor = colorGroupParser("article_browser_divider_color", browserColorsObj, toolbarSeparatorColor),
                    showArticleCounter = articlesDisplayConfiguration.showArticleCounter,
                    paymeterBackgroundColor = articlesDisplayConfiguration.paymeterBackgroundColor,
                    paymeterTextColor = articlesDisplayConfiguration.paymeterTextColor,
                    articleCloseModeRawValue = articlesDisplayConfiguration.articleCloseModeRawValue,
                    allowWebViewUserZoom = articlesDisplayConfiguration.allowWebViewUserZoom,
                )
            }

            RemoteArticlesConfig(
                base = base,
                articlesDisplayConfig = articlesDisplayConfig,
            )
        } else {
            null
        }

        val jsonParserJavascript = obj.optString("universal_link_parser_js").ifNotNullOrBlank()

        // Defaults to "wifi" and is uppercased to match enum constant names, so "wifi" becomes
        // WIFI. An unknown name makes valueOf throw, and the code falls back to WIFI with a
        // warning.
        val offlineDownloadModeString = obj.optString("default_offline_download_mode", "wifi").uppercase()
        val offlineDownloadMode = try {
            NewsOfflineDownloadMode.valueOf(offlineDownloadModeString)
        } catch (e: Exception) {
            Log.warn("offline download mode not supported, default set to WIFI")

            NewsOfflineDownloadMode.WIFI
        }

        val newsFeedFilterFunction = obj.optString("feed_filter_function").ifNotNullOrBlank()
        // The feed config is parsed even when news_feed_config is absent, in which case
        // parseFeedConfig uses its null-input defaults.
        val feedConfig = parseFeedConfig(obj.optJSONObject("news_feed_config"))
        val sectionBaseUrl = obj.optString("section_base_url").ifNotNullOrBlank()

        // When the key is absent, parse receives an empty string, because optString returns "" for
        // missing keys.
        val articleViewTopBarScrollBehavior = ArticleViewTopBarScrollBehavior.parse(obj.optString("article_view_top_bar_scroll_behavior"))
        // asjs is stored raw, so it is an empty string rather than null when missing.
        config.newsConfig = NewsConfig(
            articleViewTopBarScrollBehavior = articleViewTopBarScrollBehavior,
            asjs = obj.optString("asjs"),
            remoteArticlesConfig = articlesRemoteConfig,
            defaultOfflineDownloadMode = offlineDownloadMode,
            universalLinkParserJs = jsonParserJavascript,
            feedFilterFunctionJs = newsFeedFilterFunction,
            feedConfig = feedConfig,
            sectionBaseUrl = sectionBaseUrl,
        )
    }

    /**
     * Merges two objects, preferring obj1. For each key found in either object, obj1's value wins
     * unless both hold objects, which are then merged recursively. A null input returns the other
     * side, or null when both are null. Example: obj1 {"a":1,"d":{"x":1}} and obj2
     * {"a":2,"b":3,"d":{"x":2,"y":3}} give {"a":1,"b":3,"d":{"x":1,"y":3}}. Arrays are not merged;
     * obj1's array replaces obj2's.
     */
    private fun mergeJSONDict(obj1: JSONObject?, obj2: JSONObject?): JSONObject? {
        if (obj1 == null && obj2 == null) return null
        if (obj1 == null) return obj2
        if (obj2 == null) return obj1

        // Merge keys from both JSONObjects
        val keys = mutableSetOf<String>()
        for (key in obj1.keys()) {
            keys.add(key)
        }

        for (key in obj2.keys()) {
            keys.add(key)
        }

        val newObj = JSONObject()

        for (key in keys) {
            // JSONObject.get returns JSONObject.NULL for an explicit JSON null, and that is not
            // Kotlin null. An explicit null in obj1 therefore still overrides obj2.
            val val1 = if (obj1.has(key)) obj1.get(key) else null
            val val2 = if (obj2.has(key)) obj2.get(key) else null
            var newVal: Any? = null

            if (val1 != null) {
                newVal = val1
                // The exact-class check means only plain JSONObject values are merged recursively.
                if (val1::class.java == JSONObject::class.java) {
                    if (val2 != null) {
                        newVal = mergeJSONDict(val1 as JSONObject, val2 as JSONObject)
                    }
                }
                newObj.put(key, newVal)
            } else {
                newVal = val2
                // Keys present only in obj2 are copied as they are.
                newObj.put(key, newVal)
            }
        }
        return newObj
    }

    /**
     * Combines a basic config (a tab's news_feed_config) with a site-specific one (the news
     * object). The basic one wins on conflicts, because mergeJSONDict prefers its first argument.
     * It starts from fixed browser colors and resource paymeter colors. Top-level keys override
     * those, and keys inside article_display override again. With both inputs null, the defaults
     * are returned unchanged.
     */
    private fun parseArticlesDisplayConfig(
        basicConfig: JSONObject?,
        siteSpecificConfig: JSONObject?,
    ): NewsArticlesDisplayConfiguration {
        var backgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        var tintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        var activityIndicatorColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        var toolbarSeparatorColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))
        var showArticleCount = false
        var allowUserZoom = false
        // Close mode is kept as its raw value string, taken from the enum so that the default has
        // the same form as parsed values.
        var closeMode = ArticleCloseMode.CLOSE_BUTTON.value
        var paymeterBackgroundColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background))
        var paymeterTextColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text))

        mergeJSONDict(basicConfig, siteSpecificConfig)?.let { obj ->
            backgroundColor = colorGroupParser("article_browser_background_color", obj, backgroundColor)
            tintColor = colorGroupParser("article_browser_tint_color", obj, tintColor)
            activityIndicatorColor = colorGroupParser("article_browser_foreground_color", obj, activityIndicatorColor)
            toolbarSeparatorColor = colorGroupParser("article_browser_divider_color", obj, toolbarSeparatorColor)
            // Inside article_display, the same four browser color keys override the top-level
            // ones, because they are read second.
            if (obj.has("article_display")) {
                obj.getJSONObject("article_display")?.let { displayObj ->
                    if (displayObj.has("article_close_mode")) {
                        val articleCloseModeString = displayObj.getString("article_close_mode")
                        try {
                            // The string is uppercased before valueOf, so "close_button" maps to
                            // CLOSE_BUTTON. An unknown name keeps the previous close mode and only
                            // logs a warning.
                            closeMode = ArticleCloseMode.valueOf(articleCloseModeString.uppercase()).value
                        } catch (e: Exception) {
                            Log.warn("article_close_mode = $closeMode not supported")
                        }
                    }
                    // An absent key means false. getBoolean accepts booleans or the strings "true"
                    // and "false", and throws on anything else.
                    showArticleCount = if (displayObj.has("show_article_counter")) {
                        displayObj.getBoolean("show_article_counter")
                    } else {
                        false
                    }
                    allowUserZoom = displayObj.optBoolean("webview_allow_user_zoom", false)
                    // Paymeter colors are read only from article_display, so top-level paymeter
                    // keys have no effect. Their fallbacks are the same resource colors as the
                    // initial values.
                    paymeterBackgroundColor = displayObj.getColorWithFallBack("paymeter_background_color", ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background))
                    paymeterTextColor = displayObj.getColorWithFallBack("paymeter_text_color", ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text))
                    backgroundColor = colorGroupParser("article_browser_background_color", displayObj, backgroundColor)
                    tintColor = colorGroupParser("article_browser_tint_color", displayObj, tintColor)
                    activityIndicatorColor = colorGroupParser("article_browser_foreground_color", displayObj, activityIndicatorColor)
                    toolbarSeparatorColor = colorGroupParser("article_browser_divider_color", displayObj, toolbarSeparatorColor)
                }
            }
        }

        return NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor = backgroundColor,
            articleBrowserTintColor = tintColor,
            articleBrowserForegroundColor = activityIndicatorColor,
            articleBrowserDividerColor = toolbarSeparatorColor,
            showArticleCounter = showArticleCount,
            paymeterBackgroundColor = paymeterBackgroundColor,
            paymeterTextColor = paymeterTextColor,
            articleCloseModeRawValue = closeMode,
            allowWebViewUserZoom = allowUserZoom,
        )
    }

    /**
     * Returns a search config only if all of these hold: the search object exists, icon_colors
     * forms a valid group, and both icon and search_base_url are non-empty. optString yields ""
     * for missing keys, and that counts as empty.
     */
    private fun parseToBarSearchConfig(obj: JSONObject): SearchConfig? {
        val searchConfigJSON = obj.optJSONObject("search") ?: return null
        val icon = searchConfigJSON.optString("icon")
        val searchBaseUrl = searchConfigJSON.optString("search_base_url")
        val iconColors = colorGroupParser("icon_colors", searchConfigJSON) ?: return null
        return if (!icon.isNullOrEmpty() && !searchBaseUrl.isNullOrEmpty()) {
            SearchConfig(
                asset = icon,
                searchBaseUrlTemplate = searchBaseUrl,
                searchColorGroup = iconColors,
            )
        } else {
            null
        }
    }

    /**
     * Same rules as the search config, without a URL. The object under key, a valid icon_colors
     * group and a non-empty icon are all needed; otherwise the result is null.
     */
    private fun parseTopBarButtonConfig(key: String, obj: JSONObject): ButtonConfig? {
        val buttonConfigJSON = obj.optJSONObject(key) ?: return null
        val icon = buttonConfigJSON.optString("icon")
        val iconColors = colorGroupParser("icon_colors", buttonConfigJSON) ?: return null
        return if (!icon.isNullOrEmpty()) {
            ButtonConfig(
                asset = icon,
                colorGroup = iconColors,
            )
        } else {
            null
        }
    }

    /**
     * Both the selected and the unselected half must parse. If either is missing, the whole toggle
     * is dropped.
     */
    private fun parseTopBarToggleButtonConfig(key: String, obj: JSONObject): ToggleButtonConfig? {
        val toggleButtonConfigJSON = obj.optJSONObject(key) ?: return null
        val selectedConfig = parseTopBarButtonConfig("selected", toggleButtonConfigJSON) ?: return null
        val unselectedConfig = parseTopBarButtonConfig("unselected", toggleButtonConfigJSON) ?: return null
        return ToggleButtonConfig(
            selected = selectedConfig,
            unselected = unselectedConfig,
        )
    }

    /**
     * Leaves topBarConfig unchanged when top_bar is absent. It only warns if navigationMode asks
     * for buttons; this parser never sets navigationMode, so that value comes from the config as
     * passed in.
     */
    private fun parseTopBarConfiguration(config: AppConfig, obj: JSONObject) {
        if (!obj.has("top_bar")) {
            if (config.navigationMode == NavigationMode.WITH_BUTTONS) {
                Log.warn("Navigation mode specified as with_buttons, but no top_bar config found")
            }
            return
        }

        val topBarJSON = obj.getJSONObject("top_bar")
        val backgroundColor = colorGroupParser("background_color", topBarJSON, ColorGroup.defaultBackground)
        val backButtonColors = colorGroupParser("back_button_colors", topBarJSON, ColorGroup.defaultForeground)
        // logo_width uses -1 as "not set" and is mapped to null below, so a configured -1 is also
        // treated as unset.
        val logo = topBarJSON.optString("logo", "AppLogo-48h")
        val logoWidth = topBarJSON.optInt("logo_width", -1)
        val search = parseToBarSearchConfig(topBarJSON)
        val settings = parseTopBarButtonConfig("settings", topBarJSON)
        val notifications = parseTopBarButtonConfig("notifications", topBarJSON)
        val share = parseTopBarButtonConfig("share", topBarJSON)
        val bookmark = parseTopBarToggleButtonConfig("bookmark", topBarJSON)
        // actions_menu feeds downloadsConfig and podcast feeds audioPlayerConfig in the
        // TopBarConfig below.
        val actionsMenu = parseTopBarButtonConfig("actions_menu", topBarJSON)
        val podcast = parseTopBarButtonConfig("podcast", topBarJSON)
        val titleConfig = parseTitleConfig(topBarJSON)

        config.topBarConfig = TopBarConfig(
            backButtonColor = backButtonColors,
            backgroundColor = backgroundColor,
            logoAsset = logo,
            logoWidth = if (logoWidth == -1) null else logoWidth,
            searchConfig = search,
            settingsConfig = settings,
            notificationsConfig = notifications,
            shareArticleConfig = share,
            bookmarkConfig = bookmark,
            downloadsConfig = actionsMenu,
            audioPlayerConfig = podcast,
            titleConfig = titleConfig,
        )
    }

    /**
     * A missing configuration object uses BottomTabBarConfiguration.defaultConfig(). When the
     * object is present, each color and the font size may be null on its own, since no resource
     * fallback is applied here.
     */
    private fun parseBottomTabBarConfiguration(config: AppConfig, obj: JSONObject) {
        if (!obj.has("bottom_tab_bar_configuration")) {
            config.bottomTabBarConfiguration = BottomTabBarConfiguration.defaultConfig()
            return
        }

        val bottomTabBarJSON = obj.getJSONObject("bottom_tab_bar_configuration")

        val backgroundColors = colorGroupParser("background_color", bottomTabBarJSON)
        val activeIconColors = colorGroupParser("active_icon_color", bottomTabBarJSON)
        val inactiveIconColors = colorGroupParser("inactive_icon_color", bottomTabBarJSON)
        val fontName = bottomTabBarJSON.optString("font_name").ifNotNullOrBlank()
        // font_size stays null when missing. getDouble throws if the value is not numeric.
        val fontSize = bottomTabBarJSON.takeIf { it.has("font_size") }?.getDouble("font_size")?.toFloat()
        val separatorColor = colorGroupParser("separator_color", bottomTabBarJSON)
        val hideTitles = bottomTabBarJSON.optBoolean("hide_titles", false)

        config.bottomTabBarConfiguration = BottomTabBarConfiguration(
            backgroundColor = backgroundColors,
            activeColor = activeIconColors,
            inactiveColor = inactiveIconColors,
            fontName = fontName,
            fontSize = fontSize,
            separatorBarColor = separatorColor,
            hideTitles = hideTitles,
        )
    }

    /**
     * Without a miniplayer object, config.miniplayerConfig is left as it was. Each color may be
     * null.
     */
    private fun parseMiniplayerConfiguration(config: AppConfig, obj: JSONObject) {
        val miniplayer = obj.optJSONObject("miniplayer") ?: return

        config.miniplayerConfig = MiniplayerConfig(
            backgroundColor = colorGroupParser("background_color", miniplayer),
            tintColor = colorGroupParser("tint_color", miniplayer),
            progressColor = colorGroupParser("progress_color", miniplayer),
            progressBarColor = colorGroupParser("progress_bar_color", miniplayer),
        )
    }

    /**
     * A font name wins over the weight. With no name, the weight picks a sans-serif family, and a
     * null or unlisted weight gives sans-serif-regular.
     */
    private fun typefaceWith(fontName: String?, fontWeight: String?): Typeface {
        return if (fontName != null) {
            typefaceFromName(fontName)

        } else {
            when (fontWeight) {
                "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
                "bold" -> Typeface.create("sans-serif-bold", Typeface.NORMAL)
                "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
                else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            }
        }
    }

    /**
     * Needs a title object and a valid colors group; otherwise the result is null. The font
     * defaults to "default" when missing or empty, and the size defaults to 16.
     */
    private fun parseTitleConfig(obj: JSONObject): TitleConfig? {
        val titleConfigJSON = obj.optJSONObject("title") ?: return null

        val fontName = titleConfigJSON.optString("font")
            .takeIf { !it.isNullOrEmpty() }
            ?: "default"

        val fontSize = titleConfigJSON.optInt("size", 16)

        val colors = colorGroupParser("colors", titleConfigJSON) ?: return null

        // A missing article or section object gives "passthrough". A present object without case
        // gives "" from optString. parseCase treats both as pass-through.
        val articleNameCase = titleConfigJSON.optJSONObject("article")?.optString("case") ?: "passthrough"
        val sectionNameCase = titleConfigJSON.optJSONObject("section")?.optString("case") ?: "passthrough"

        // Only the exact string "upper" selects UPPER. The match is case-sensitive, so "Upper"
        // passes through.
        fun parseCase(caseStr: String): CaseMode {
            return if (caseStr == "upper") CaseMode.UPPER else CaseMode.PASS_THROUGH
        }

        return TitleConfig(
            font = fontName,
            size = fontSize,
            colorGroup = colors,
            article = ArticleConfig(
                case = parseCase(articleNameCase),
            ),
            section = SectionConfig(
                case = parseCase(sectionNameCase),
            ),
        )
    }

    /**
     * Runs the top bar, bottom tab bar and miniplayer steps. They are independent of each other
     * and write separate fields.
     */
    private fun parseUiSettings(config: AppConfig, obj: JSONObject) {
        parseTopBarConfiguration(config, obj)
        parseBottomTabBarConfiguration(config, obj)
        parseMiniplayerConfiguration(config, obj)
    }

    /**
     * Exact, case-sensitive match against the three reserved tab names.
     */
    private fun isSpecialTab(tabName: String) =
        arrayOf("_bookmarks_", "_downloads_", "_settings_").contains(tabName)

    /**
     * Builds the CMP config from the raw JSON that config already holds.
     */
    private fun parseSettings(config: AppConfig) {
        config.externalCmpConfig = CmpConfig.fromConfig(config.externalCmpConfigJson)
    }

    /**
     * Requires config.tabConfigurations to be set and in the same order as the tabs_configuration
     * array, because entry i takes its display config from array element i. A null list throws at
     * !!, and a shorter array throws JSONException; both end in parse's catch. Each tab's
     * news_feed_config is merged over the news object obj. Special tabs are then removed from the
     * list and summarized in specialTabsConfiguration.
     */
    private fun parseTabConfigs(config: AppConfig, obj: JSONObject?, tabsConfiguration: JSONArray) {
        // Special tabs are picked out before the list is filtered and reassigned below.
        val specialTabs = config.tabConfigurations!!
            .filter { isSpecialTab(it.name) }
        val tabs = config.tabConfigurations!!
            .onEachIndexed { index, tabConfiguration ->
                tabConfiguration.newsFeedConfig?.articlesDisplayConfiguration =
                    parseArticlesDisplayConfig(
                        getJSONObject("news_feed_config", tabsConfiguration.getJSONObject(index)),
                        obj,
                    )
            }
            .filter { !isSpecialTab(it.name) }

        config.tabConfigurations = tabs.toTypedArray()

        // Each reserved tab defaults to SpecialTabConfig(null) when it does not appear. If a name
        // appears twice, the later entry wins.
        var bookmarksConfig = SpecialTabConfig(null)
        var downloadsConfig = SpecialTabConfig(null)
        var settingsConfig = SpecialTabConfig(null)

        for (tabConfiguration in specialTabs) {
            when (tabConfiguration.name) {
                "_bookmarks_" -> {
                    bookmarksConfig = SpecialTabConfig(
                        title = tabConfiguration.title,
                        pinning = tabConfiguration.getPinning(),
                    )
                }
                "_downloads_" -> {
                    downloadsConfig = SpecialTabConfig(
                        title = tabConfiguration.title,
                        pinning = tabConfiguration.getPinning(),
                    )
                }
                "_settings_" -> {
                    settingsConfig = SpecialTabConfig(
                        title = tabConfiguration.title,
                        pinning = tabConfiguration.getPinning(),
                    )
                }
            }
        }

        config.specialTabsConfiguration = SpecialTabsConfiguration(
            bookmarks = bookmarksConfig,
            downloads = downloadsConfig,
            settings = settingsConfig,
        )
    }

    /**
     * Builds a FeedConfig from news_feed_config. obj may be null, and every value then falls back
     * to a default.
     */
    private fun parseFeedConfig(obj: JSONObject?): FeedConfig {
        // adSlotIdentifier is "page" only when obj is null. A present object without the key gives
        // "" from optString.
        val adSlotIdentifier = obj?.optString("adSlotIdentifier") ?: "page"
        // analyticsData is converted to its JSON text and read back by Jackson into a HashMap. An
        // absent object uses an empty map, whose text "{}" reads back as an empty map. A parse
        // failure also leaves analyticsData empty.
        val analyticsDataObj = obj?.optJSONObject("analyticsData") ?: emptyMap<String, Any?>()
        var analyticsData = emptyMap<String, Any?>()
        try {
            val mapper = ObjectMapper()
            val parsed = mapper.readValue(analyticsDataObj.toString(), HashMap::class.java)
            (parsed as? Map<String, Any?>)?.let { analyticsData = it }
        } catch (e: Exception) {
            // Parse failed
        }

        val backgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        val tintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        val activityIndicatorColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        val toolbarSeparatorColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))

        // The feed-level display config only honours the four browser color keys. The counter,
        // paymeter, close mode and zoom values are fixed defaults here.
        val articlesDisplayConfig = NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor = colorGroupParser("article_browser_background_color", obj, backgroundColor),
            articleBrowserTintColor = colorGroupParser("article_browser_tint_color", obj, tintColor),
            articleBrowserForegroundColor = colorGroupParser("article_browser_foreground_color", obj, activityIndicatorColor),
            articleBrowserDividerColor = colorGroupParser("article_browser_divider_color", obj, toolbarSeparatorColor),
            showArticleCounter = false,
            paymeterBackgroundColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background)),
            paymeterTextColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text)),
            articleCloseModeRawValue = "close_button",
            allowWebViewUserZoom = false,
        )

        // merge is deserialized with Jackson from the merge object, or from "{}" when it is
        // absent, which gives an instance with no properties set from JSON. Any failure leaves
        // merge null.
        var merge : NewsFeedMergeConfiguration? = null
        try {
            val mapper = ObjectMapper()
            val mergeString = obj?.optJSONObject("merge")?.toString() ?: "{}"
            val mergeObject = mapper.readValue(mergeString, NewsFeedMergeConfiguration::class.java)
            merge = mergeObject
        } catch (e: Exception) {}

        return FeedConfig(
            adSlotIdentifier,
            analyticsData,
            articlesDisplayConfig,
            merge
        )
    }

    /**
     * Entry point that fills appConfig from json in a fixed order. Colors come first because
     * parseUIConfiguration reads them. Without a tabs_configuration array the method returns after
     * colors and UI, so news, tabs, CMP settings, bars, miniplayer and books stay as they were.
     * Any exception, including invalid JSON or bad colors, is logged and stops the remaining
     * steps, leaving the fields already written.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            val obj = JSONObject(json)
            parseColorsConfiguration(appConfig, obj)
            parseUIConfiguration(appConfig, obj)
            val newsObj = getJSONObject("news", obj)
            val tabsConfiguration = getJSONArray("tabs_configuration", obj) ?: return
            parseNewsConfig(appConfig, newsObj)
            // Runs after parseNewsConfig and uses the same news object as the site-specific layer
            // for every tab's display config.
            parseTabConfigs(appConfig, newsObj, tabsConfiguration)
            parseSettings(appConfig)
            parseUiSettings(appConfig, obj)
            parseBooksConfig(appConfig, obj)
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * Sets hasBooksConfig to true when books_config exists and never sets it back to false, so an
     * absent key keeps the current value.
     */
    private fun parseBooksConfig(config: AppConfig, obj: JSONObject) {
        if (obj.has("books_config")) {
            config.hasBooksConfig = true
        }
    }
}
