/*
 * Builds the list-shaped model behind the settings screen from the user profile, its app config
 * and the news cache state. A full build adds every section in a fixed order, using null for
 * sections whose feature is off, and then drops the nulls; that order is the on-screen order. When
 * a model already exists and only news download progress changes, just that one group is swapped
 * in place and its index is reported, so the screen can refresh a single row. Button styling comes
 * from a per-key or per-group display config when one exists, and otherwise from the app-wide UI
 * colour configuration.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.common.utils.richieSdkGitCommitHash
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache.CachingStatus
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)

/**
 * The in-place update is tried first. A full rebuild happens whenever it returns null: no current
 * model, dynamic updates disallowed, an Inactive cache status, or no progress group in the current
 * list.
 */
suspend fun createSettingsViewModel(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
    allowDynamicUpdate: Boolean,
    newsCacheStatus: CachingStatus,
    newsCacheSize: Long,
    currentViewModel: SettingsViewModel?,
): SettingsViewModelResult =
    currentViewModel?.updatedViewModelFromDynamicData(
        context,
        userProfile,
        localeContext,
        allowDynamicUpdate,
        newsCacheStatus,
        newsCacheSize,
    )
        ?: run {
            val uiConfig = defaultUiConfig(
                context,
                userProfile.settingsViewConfiguration?.displayConfig,
                userProfile.uiConfiguration,
            )
            /**
             * Insertion order here is the display order; each helper returns null when its feature
             * is disabled, and filterNotNull removes those entries.
             */
            val items = ArrayList<SettingsViewModelItem?>().apply {
                add(purchasesItem(context, userProfile, localeContext))
                add(signInOrOutItem(context, userProfile, localeContext))
                add(zoomToggleItem(context, userProfile, localeContext, uiConfig))
                add(downloadNewsItem(context, userProfile, localeContext, newsCacheStatus, newsCacheSize))
                add(dataStorageToggleItem(context, userProfile, localeContext, uiConfig))
                add(pushNotificationsItem(context, userProfile, localeContext))
                add(privacyPolicyConsentItem(context, userProfile))
                // Extra groups from the settings view configuration sit between the built-in
                // sections and the alpha-build and version rows at the bottom.
                extraGroups(context, userProfile)?.let { addAll(it) }
                add(alphaBuildItem(context, localeContext, userProfile))
                add(appVersionItem(context, localeContext))
            }.filterNotNull()

            val backgroundColorGroup = userProfile.settingsViewConfiguration?.displayConfig?.colors?.background

            SettingsViewModelResult.New(SettingsViewModel(items, backgroundColorGroup, uiConfig))
        }

/**
 * When dynamic updates are allowed and news caching is not inactive, replaces the news download button group
 * in this view model and returns a `SettingsViewModelResult.Updated` with the item position for that group.
 * Returns null when there is nothing to update in place.
 */
private fun SettingsViewModel.updatedViewModelFromDynamicData(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    allowDynamicUpdate: Boolean,
    newsCacheStatus: CachingStatus,
    newsCacheSize: Long,
): SettingsViewModelResult? {
    if (!allowDynamicUpdate) return null

    // An Inactive status always forces a full rebuild, which also restores the start/delete
    // buttons after a download ends.
    if (newsCacheStatus is CachingStatus.Inactive) return null

    // Matches only the group built for IsCaching or IsCancelling, whose first entry is a progress
    // item wrapping a cancel button. Example: after IsDeleting has replaced that group with plain
    // buttons, the next call finds no match, gets -1 and falls back to a full rebuild.
    val updatedIndex = items.indexOfFirst { item ->
        item is SettingsViewModelItem.ButtonGroup &&
            item.items.firstOrNull() is SettingsButtonProgress &&
            (item.items.first() as SettingsButtonProgress).cancelButton is SettingsButton.CancelNewsDownload
    }
    if (updatedIndex < 0) return null

    // The cast works for lists built by createSettingsViewModel because filterNotNull returns an
    // ArrayList. The existing model object is changed in place and returned inside Updated.
    val mutableItems = items as MutableList<SettingsViewModelItem>
    // If the news item now resolves to null, the list stays unchanged but the index is still
    // reported as updated.
    downloadNewsItem(context, userProfile, localeContext, newsCacheStatus, newsCacheSize)?.let {
        mutableItems[updatedIndex] = it
    }
    return SettingsViewModelResult.Updated(this, listOf(updatedIndex))
}

/**
 * Fallback styling taken from the app-wide colour configuration, resolved for the current light or
 * dark theme.
 */
private fun buttonUiConfigFromUiConfiguration(
    context: Context,
    userProfile: UserProfile,
): ButtonUiConfig {
    val colors = userProfile.uiConfiguration.colorsConfiguration
    val uiConfig = userProfile.uiConfiguration
    val defaultPrimaryButtonTextColor = colors.primaryButtonTextColor.colorForCurrentTheme(context)
    val defaultPrimaryButtonDisabledTextColor =
        colors.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    val defaultPrimaryButtonTintColor =
        colors.primaryButtonTintColor.colorForCurrentTheme(context)
    val defaultPrimaryButtonBackgroundColor =
        colors.primaryButtonBackgroundColor.colorForCurrentTheme(context)

    val textSizeValue = TypedValue()
    // complexToFloat returns the resource's number in its declared unit, not converted to pixels.
    context.resources.getValue(R.dimen.button_default_text_size, textSizeValue, true)
    val font = UiConfig.Font(Typeface.DEFAULT, TypedValue.complexToFloat(textSizeValue.data))
    // The disabled state is listed first so it takes priority; every other state uses the normal
    // text colour.
    val textColor = ColorStateListBuilder.build {
        addState(-android.R.attr.state_enabled, defaultPrimaryButtonDisabledTextColor)
        addState(color = defaultPrimaryButtonTextColor)
    }

    // Button style 0 gives an outlined button (transparent fill, stroke in the tint colour). Any
    // other style gives a filled button with no stroke.
    val backgroundConfig = if (uiConfig.getButtonStyle(false) == 0) {
        SettingsBackgroundConfig(
            context.resources.getDimension(R.dimen.m_button_corner_radius),
            Color.TRANSPARENT,
            context.resources.getDimension(R.dimen.m_button_stroke_width),
            defaultPrimaryButtonTintColor,
        )
    } else {
        SettingsBackgroundConfig(
            context.resources.getDimension(R.dimen.m_button_corner_radius),
            defaultPrimaryButtonBackgroundColor,
            0f,
            Color.TRANSPARENT,
        )
    }

    return ButtonUiConfig(font, textColor, backgroundConfig, false)
}

/**
 * Styling from an explicit display config: one text colour for all states, stroke width from
 * resources, and the allCaps setting taken from the config.
 */
private fun buttonUiConfigFromDisplayConfig(
    context: Context,
    config: ButtonDisplayConfig,
): ButtonUiConfig {
    val font =
        UiConfig.Font(typeface(config.font.name), config.font.size)
    val textColor = ColorStateListBuilder.build {
        addState(color = config.textColor.colorForCurrentTheme(context))
    }

    val backgroundConfig = SettingsBackgroundConfig(
        context.resources.getDimension(R.dimen.m_button_corner_radius),
        config.backgroundColor.colorForCurrentTheme(context),
        context.resources.getDimension(R.dimen.m_button_stroke_width),
        config.borderColor.colorForCurrentTheme(context),
    )

    return ButtonUiConfig(
        font,
        textColor,
        backgroundConfig,
        config.allCaps,
    )
}

/**
 * Group-level styling shared by all items; every part is null when the display config or its
 * colours are missing.
 */
private fun defaultUiConfig(
    context: Context,
    displayConfig: SettingsViewConfiguration.DisplayConfig?,
    uiConfig: UiConfiguration?,
): UiConfig {
    // let is called on a nullable value, so the explicit null check inside it decides whether a
    // font is built.
    val font = displayConfig?.groupsTitleFont.let {
        if (it == null) {
            null
        } else {
            UiConfig.Font(typeface(it.name), it.size)
        }
    }
    val titleColor = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(context)
    val helpTextColor = displayConfig?.colors?.helpText?.colorForCurrentTheme(context)
    val backgroundConfig = displayConfig?.colors.let {
        if (it == null) {
            null
        } else {
            // The corner radius is passed as a plain 10f, while the 2 dp border is converted to
            // pixels for the current screen density.
            SettingsBackgroundConfig(
                10f,
                it.groupsBackground.colorForCurrentTheme(context),
                Helpers.convertDpToPixels(context, 2f),
                it.groupsBorder.colorForCurrentTheme(context),
            )
        }
    }
    val accentColor =
        uiConfig?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context)

    return UiConfig(font, titleColor, helpTextColor, backgroundConfig, null, accentColor)
}

private fun alphaBuildItem(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // Present only in alpha builds; it reuses the "store" button styling key.
    if (!AlphaBuildSettings.isAlphaBuild()) return null

    return SettingsViewModelItem.ButtonGroup(
        localeContext.getString(R.string.ui_alpha_build_settings),
        listOf(
            SettingsButton.SendDebugInfo(
                localeContext.getString(R.string.ui_send_debug_info_button),
                buttonUiConfig("store", context, userProfile),
            ),
        ),
        null,
    )
}

private fun appVersionItem(
    context: Context,
    localeContext: LocaleContext,
): SettingsViewModelItem.AppVersion? = try {
    val versionName = AndroidVersionUtils.packageInfo(context).versionName
    // A blank or missing commit hash gives an empty string, so the text reads "Version 1.2 \n…"
    // with a trailing space; with hash "abc" it reads "Version 1.2 (abc)\n…".
    val commitHash = richieSdkGitCommitHash().ifNotNullOrBlank()?.let { "($it)" } ?: ""
    val aboutText = buildString {
        append("Version ")
        append(versionName)
        append(' ')
        append(commitHash)
        append("\n")
        append(localeContext.getString(R.string.ui_legal_notices))
    }
    val spannableString = SpannableString(aboutText)
    // Underline the trailing legal notices line
    spannableString.setSpan(
        UnderlineSpan(),
        aboutText.length - localeContext.getString(R.string.ui_legal_notices).length - 1,
        aboutText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    SettingsViewModelItem.AppVersion(spannableString)
} catch (exception: PackageManager.NameNotFoundException) {
    Log.error(exception)
    null
}

private fun buttonUiConfig(
    buttonKey: String,
    context: Context,
    userProfile: UserProfile,
): ButtonUiConfig {
    // Looks up styling by button key (such as "store" or "sign_in") and falls back to the app-wide
    // configuration when that key has no entry.
    val buttonDisplayConfig =
        userProfile.settingsViewConfiguration?.displayConfig?.buttons?.get(buttonKey)
    if (buttonDisplayConfig != null) {
        val config = buttonUiConfigFromDisplayConfig(context, buttonDisplayConfig)
        if (config != null) {
            return config
        }
    }
    return buttonUiConfigFromUiConfiguration(context, userProfile)
}

/**
 * Public because the in-place update also uses it. It returns null unless the app config has a
 * news cache config with manual caching turned on.
 */
fun downloadNewsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    newsCacheStatus: CachingStatus,
    newsCacheSize: Long,
): SettingsViewModelItem.ButtonGroup? {
    val appConfig = userProfile.appConfig ?: return null
    val newsCacheConfig = appConfig.newsCacheConfig ?: return null
    if (!newsCacheConfig.isManualCachingEnabled()) return null

    // Integer division gives whole mebibytes, rounded down: 5,000,000 bytes → 4882 → 4.
    val cacheSizeString =
        localeContext.getString(R.string.ui_news_download_cache_size, newsCacheSize / 1024 / 1024)
    // When an explanation exists, it and the size line are joined with a blank line between them;
    // otherwise only the size line is used.
    val description = newsCacheConfig.manualCachingExplanation?.let {
        """
                $it

                $cacheSizeString
            """.trimIndent()
    } ?: cacheSizeString
    // The boolean on each button is set to false while a cancel or delete is in progress, so the
    // user cannot start another action until it finishes.
    val buttons = when (newsCacheStatus) {
        is CachingStatus.Inactive -> listOf(
            SettingsButton.StartOfflineNewsDownload(
                localeContext.getString(R.string.ui_news_download_start_download),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                true,
            ),
            SettingsButton.DeleteNewsCache(
                localeContext.getString(R.string.ui_news_download_delete_cache),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                true,
            ),
        )

        is CachingStatus.IsCaching -> listOf(
            SettingsButtonProgress(
                (newsCacheStatus.progress * 100).roundToInt(),
                SettingsButton.CancelNewsDownload(
                    localeContext.getString(R.string.ui_news_download_stop),
                    buttonUiConfigFromUiConfiguration(context, userProfile),
                    true,
                ),
            ),
        )

        is CachingStatus.IsCancelling -> listOf(
            SettingsButtonProgress(
                (newsCacheStatus.progress * 100).roundToInt(),
                SettingsButton.CancelNewsDownload(
                    localeContext.getString(R.string.ui_news_download_stop),
                    buttonUiConfigFromUiConfiguration(context, userProfile),
                    false,
                ),
            ),
        )

        is CachingStatus.IsDeleting -> listOf(
            SettingsButton.StartOfflineNewsDownload(
                localeContext.getString(R.string.ui_news_download_start_download),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                false,
            ),
            SettingsButton.DeleteNewsCache(
                localeContext.getString(R.string.ui_news_download_delete_cache),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                false,
            ),
        )
    }
    return SettingsViewModelItem.ButtonGroup(
        localeContext.getString(R.string.ui_news_download_title),
        buttons,
        when (newsCacheStatus) {
            is CachingStatus.Inactive -> description
            is CachingStatus.IsCaching -> cacheSizeString
            is CachingStatus.IsCancelling -> localeContext.getString(R.string.ui_news_download_stopping)
            is CachingStatus.IsDeleting -> localeContext.getString(R.string.ui_news_download_deleting)
        },
    )
}

private fun zoomToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    uiConfig: UiConfig,
): SettingsViewModelItem.Toggle? {
    if (!showZoomAdjustToggle(userProfile)) return null

    return SettingsViewModelItem.Toggle(
        localeContext.getString(R.string.ui_zoom_level),
        localeContext.getString(R.string.ui_zoom_level_description),
        listOf(
            localeContext.getString(R.string.ui_zoom_level_default),
            localeContext.getString(R.string.ui_zoom_level_large),
            localeContext.getString(R.string.ui_zoom_level_double),
        ),
        when {
            userProfile.zoomFactor <= 1.25f -> 0
            userProfile.zoomFactor <= 1.75f -> 1
            else -> 2
        },
        ToggleType.ZOOM_ADJUST,
        userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("zoom_level")?.let {
            uiConfig.copy(
                toggleFont = UiConfig.Font(typeface(it.font.name), it.font.size),
                toggleSelectionColor = it.selectionColor.colorForCurrentTheme(context),
            )
        },
    )
}

private suspend fun dataStorageToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    uiConfig: UiConfig,
): SettingsViewModelItem.Toggle? {
    val (internalCapacity, externalCapacity) =
        withExecutorContext(ExecutorPool.fsExecutor) {
            // No toggle without external storage
            val externalStorageDir =
                StorageOption.sdCardFilesDir(context)
                    ?: return@withExecutorContext null

            val internalFreeSpace = formattedFreeSpaceInGigabytes(context.filesDir)
            val externalFreeSpace = formattedFreeSpaceInGigabytes(externalStorageDir)

            internalFreeSpace to externalFreeSpace
        } ?: return null
    return SettingsViewModelItem.Toggle(
        localeContext.getString(R.string.ui_data_storage_title),
        localeContext.getString(
            R.string.ui_data_storage_description,
            internalCapacity,
            externalCapacity,
        ),
        listOf(
            localeContext.getString(R.string.ui_data_storage_internal),
            localeContext.getString(R.string.ui_data_storage_external),
        ),
        userProfile.storageLocation().ordinal,
        ToggleType.STORAGE_SELECTION,
        userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")?.let {
            uiConfig.copy(
                toggleFont = UiConfig.Font(typeface(it.font.name), it.font.size),
                toggleSelectionColor = it.selectionColor.colorForCurrentTheme(context),)
        },
    )
}

private fun formattedFreeSpaceInGigabytes(
    folder: File,
): String {
    // 1 shl 30 = 1,073,741,824 bytes, so 5,368,709,120 free bytes is formatted as "5.00".
    val gb = 1.shl(30).toDouble()
    val freeSpaceGb = folder.freeSpace / gb
    // Locale.US fixes the decimal separator as a dot whatever the device locale is.
    return "%.2f".format(Locale.US, freeSpaceGb)
}

private fun signInOrOutItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    if (!userProfile.isUserLoginEnabled) return null

    // A signed-in user sees their user name as the group title with a sign-out button; otherwise a
    // sign-in title and button are shown. Both use the "sign_in" styling key.
    return if (userProfile.isAuthenticated) {
        SettingsViewModelItem.ButtonGroup(
            userProfile.userName,
            listOf(
                SettingsButton.SignOut(
                    localeContext.getString(R.string.ui_sign_out_button_title),
                    buttonUiConfig("sign_in", context, userProfile),
                ),
            ),
            null,
        )
    } else {
        SettingsViewModelItem.ButtonGroup(
            UiStringHelper.getSignInTitle(localeContext, userProfile),
            listOf(
                SettingsButton.SignIn(
                    localeContext.getString(R.string.ui_sign_in_button_title),
                    buttonUiConfig("sign_in", context, userProfile),
                ),
            ),
            null,
        )
    }
}

private fun pushNotificationsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    if (!hasUserVisibleTopics(userProfile.pushNotificationsConfiguration)) return null

    return SettingsViewModelItem.ButtonGroup(
        localeContext.getString(R.string.ui_push_notifications_title),
        listOf(
            SettingsButton.ManagePushNotifications(
                localeContext.getString(R.string.ui_manage_push_notifications),
                buttonUiConfig("push_notification_settings", context, userProfile),
            ),
        ),
        null,
    )
}

/**
 * Only topics with a name count, so a configuration whose topics all lack names hides the push
 * section; a null configuration or null topics give false.
 */
private fun hasUserVisibleTopics(configuration: PushNotificationsConfiguration?): Boolean =
    configuration?.topics?.any { it.name != null } ?: false

private fun privacyPolicyConsentItem(
    context: Context,
    userProfile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // Shown only when the app config has a consent UI config, which also supplies the title and
    // button text.
    val appConfig = userProfile.appConfig ?: return null
    val consentUIConfig = appConfig.consentUIConfig ?: return null

    return SettingsViewModelItem.ButtonGroup(
        consentUIConfig.title,
        listOf(
            SettingsButton.ManagePrivacyPolicyConsent(
                consentUIConfig.changeButtonTitle,
                buttonUiConfig("privacy_policy_consent", context, userProfile),
            ),
        ),
        null,
    )
}

/**
 * Each configured group becomes a button group. Styling comes from the group's own display config,
 * or from the app-wide fallback.
 */
private fun extraGroups(
    context: Context,
    userProfile: UserProfile,
): List<SettingsViewModelItem.ButtonGroup>? =
    userProfile.settingsViewConfiguration?.extraGroups
        ?.map { settingsViewGroup ->
            SettingsViewModelItem.ButtonGroup(
                settingsViewGroup.title,
                settingsViewGroup.buttons.mapNotNull { settingsViewButton ->
                    if (!settingsViewButton.loggedInOnly || userProfile.isAuthenticated) {
                        when (settingsViewButton.type) {
                            // A button whose type needs a url, asset or url template is dropped
                            // when that field is null, and UNKNOWN types are always dropped.
                            SettingsViewButton.Type.EXTERNAL_URL ->
                                settingsViewButton.url?.let {
                                    SettingsButton.ExternalUrl(
                                        settingsViewButton.title,
                                        settingsViewGroup.buttonDisplayConfig?.let {
                                            buttonUiConfigFromDisplayConfig(context, it)
                                        } ?: buttonUiConfigFromUiConfiguration(
                                            context,
                                            userProfile,
                                        ),
                                        url = it,
                                    )
                                }

                            SettingsViewButton.Type.HTML_ASSET ->
                                settingsViewButton.asset?.let {
                                    SettingsButton.Asset(
                                        settingsViewButton.title,
                                        settingsViewGroup.buttonDisplayConfig?.let {
                                            buttonUiConfigFromDisplayConfig(context, it)
                                        } ?: buttonUiConfigFromUiConfiguration(
                                            context,
                                            userProfile,
                                        ),
                                        asset = it,
                                    )
                                }

                            SettingsViewButton.Type.DELETE_ACCOUNT ->
                                settingsViewButton.urlTemplate?.let {
                                    SettingsButton.DeleteAccount(
                                        settingsViewButton.title,
                                        settingsViewGroup.buttonDisplayConfig?.let {
                                            buttonUiConfigFromDisplayConfig(context, it)
                                        } ?: buttonUiConfigFromUiConfiguration(
                                            context,
                                            userProfile,
                                        ),
                                        it,
                                    )
                                }

                            SettingsViewButton.Type.UNKNOWN -> null
                        }
                    } else {
                        null
                    }
                },
                null,
            )
        }?.filter { it.items.isNotEmpty() }

private fun purchasesItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? =
    if (userProfile.isIapEnabled) {
        SettingsViewModelItem.ButtonGroup(
            localeContext.getString(R.string.ui_purchases_card_title),
            listOf(
                SettingsButton.RestorePurchases(
                    localeContext.getString(R.string.ui_restore_button_title),
                    buttonUiConfig("store", context, userProfile),
                ),
            ),
            null,
        )
    } else {
        null
    }

/**
 * Requires user zoom adjustment to be enabled and at least one of the Maggio or Editions SDK flags
 * to be set; with no app config there is no toggle.
 */
private fun showZoomAdjustToggle(userProfile: UserProfile): Boolean {
    val appConfig = userProfile.appConfig ?: return false
    return appConfig.isUserZoomAdjustEnabled &&
        (appConfig.isMaggioEnabled || appConfig.isEditionsSdkEnabled)
}

/**
 * These match the option indices chosen in zoomToggleItem: default 0, large 1, double 2.
 */
const val ZOOM_LEVEL_DEFAULT = 0
const val ZOOM_LEVEL_LARGE = 1
const val ZOOM_LEVEL_DOUBLE = 2
