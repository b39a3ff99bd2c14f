/*
 * Shows the settings page as a RecyclerView list whose rows come from a settings view model, and
 * passes row taps to a SettingsPageInteractor. Each change source calls refresh: the news cache
 * status flow, app config updates, the legacy username preference, and storage or zoom choices.
 * refresh rebuilds or patches viewModel in a coroutine, then tells the adapter to redraw
 * everything or only the changed rows. Until the first view model exists, a busy view is shown and
 * the adapter reports no rows. A button group's view type also carries its button count, so
 * onCreateViewHolder can inflate one button binding per button. Listeners are registered in init,
 * and onDestroy unregisters the config and preference listeners.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.ui.config.ColorConfiguration.createButtonBackground as createRoundBorderBackground
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.config.configureTextButtonStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.first

internal class SettingsViewController(
    val binding: MFragmentSettingsPageBinding,
    val context: Activity,
    val localeContext: LocaleContext,
    val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val coroutineScope: CoroutineScope,
    val settingsNewsCache: SettingsNewsCache?,
) : RecyclerView.Adapter<SettingsItemHolder>(),
    UserProfile.AppConfigListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until the first refresh coroutine assigns it. While it is null, getItemCount returns 0
     * and onBindViewHolder logs and returns.
     */
    var viewModel: SettingsViewModel? = null

    /**
     * Created before the init block runs, because Kotlin runs property initializers and init
     * blocks in declaration order.
     */
    private val interactor = SettingsPageInteractor(context, settingsNewsCache)

    /**
     * drop(0) removes no values, so the status already in the flow also triggers a refresh. The
     * collection runs in coroutineScope and stops when that scope is cancelled. With no news cache
     * this stays null and nothing is collected.
     */
    private val newsCacheListener = settingsNewsCache?.cachingStatus
        ?.drop(0)
        ?.onEach {
            refresh(it)
        }?.launchIn(coroutineScope)

    private var prefs: SharedPreferences? = null

    /**
     * Builds the card and button background from the config's fill color, stroke width and stroke
     * color, with a fixed first argument.
     */
    private fun backgroundDrawable(config: SettingsBackgroundConfig): Drawable {
        return createRoundBorderBackground(
            10.0f,
            config.color,
            config.strokeWidth,
            config.strokeColor,
        )
    }

    /**
     * Maps each SettingsButton subtype to one interactor action. Only ExternalUrl and
     * DeleteAccount pass extra data from the button.
     */
    private fun onButtonClick(button: SettingsButton) {
        when (button) {
            is SettingsButton.Asset -> {
                interactor.openAsset(button.asset)
            }
            is SettingsButton.ExternalUrl -> {
                interactor.openExternalUrl(button.url, context)
            }
            is SettingsButton.RestorePurchases -> {
                interactor.doRestorePurchases()
            }
            is SettingsButton.DeleteAccount -> {
                interactor.doDeleteAccount(userProfile, button.urlTemplate)
            }
            is SettingsButton.ManagePrivacyPolicyConsent -> {
                interactor.doShowPrivacyPolicy()
            }
            is SettingsButton.SignIn -> {
                interactor.doSignIn()
            }
            is SettingsButton.SignOut -> {
                interactor.doSignOut()
            }
            is SettingsButton.ManagePushNotifications -> {
                interactor.doShowPushNotificationSettings()
            }
            is SettingsButton.SendDebugInfo -> {
                interactor.doSendDebugInfo()
            }
            is SettingsButton.StartOfflineNewsDownload -> {
                interactor.startOfflineNewsDownload()
            }
            is SettingsButton.CancelNewsDownload -> {
                interactor.cancelNewsDownload()
            }
            is SettingsButton.AppVersion -> {
                interactor.openLegalInformationActivity()
            }
            is SettingsButton.DeleteNewsCache -> {
                interactor.deleteNewsCache()
            }
        }
    }

    /**
     * Toggle index 0 selects internal storage and 1 selects external storage. Any other index does
     * nothing, and the view is refreshed only after the interactor calls back.
     */
    private fun onStorageSelection(index: Int) {
        when (index) {
            0 -> {
                interactor.setStorageLocation(userProfile, StorageOption.INTERNAL) {
                    refresh()
                }
            }
            1 -> {
                interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL) {
                    refresh()
                }
            }
        }
    }

    /**
     * Indices 0, 1 and 2 set zoom factors 1.0, 1.5 and 2.0. Any other index leaves the zoom
     * unchanged but still refreshes.
     */
    private fun onZoomLevelSelection(index: Int) {
        when (index) {
            0 -> userProfile.setZoomFactor(1.0f)
            1 -> userProfile.setZoomFactor(1.5f)
            2 -> userProfile.setZoomFactor(2.0f)
        }
        refresh()
    }

    /**
     * With no argument, the current cache status is read from the flow. Only status updates from
     * the flow pass an explicit value.
     */
    private fun refresh(status: SettingsNewsCache.CachingStatus? = null) {
        // The busy view is shown only before the first view model exists. Later refreshes keep the
        // current list on screen while the new model is built.
        if (viewModel == null) {
            binding.settingsBusyView.visibility = View.VISIBLE
            binding.settingsRecyclerView.visibility = View.GONE
        }
        launchWithOuterScope(coroutineScope) {
            var statusToUse = status
            // Worked out from the argument before the null fallback. An explicit Inactive status
            // gives false, while a null argument gives true even if the flow later yields
            // Inactive.
            val shouldSave = statusToUse !is SettingsNewsCache.CachingStatus.Inactive
            if (statusToUse == null) {
                // The flow follows a state that never completes, so only its current value is read.
                statusToUse = settingsNewsCache?.cachingStatus?.first()
            }
            // Covers a missing news cache, where the safe-call chain above returns null.
            if (statusToUse == null) {
                statusToUse = SettingsNewsCache.CachingStatus.Inactive
            }
            // Without a news cache the size is reported as 0.
            val newsSize = settingsNewsCache?.cacheSize ?: 0L
            // The current view model is passed in so the builder can return either a full New
            // model or an Updated one listing changed indexes.
            val viewModelResult = createSettingsViewModel(
                context = context,
                localeContext = localeContext,
                userProfile = userProfile,
                allowDynamicUpdate = shouldSave,
                newsCacheStatus = statusToUse,
                newsCacheSize = newsSize,
                currentViewModel = viewModel,
            )
            // Stored before the notify calls, so getItemCount and onBindViewHolder read the new
            // items.
            viewModel = viewModelResult.viewModel
            binding.settingsBusyView.visibility = View.GONE
            binding.settingsRecyclerView.visibility = View.VISIBLE
            when (viewModelResult) {
                is SettingsViewModelResult.New -> {
                    viewModelResult.viewModel.backgroundColor?.let {
                        binding.root.setBackgroundColor(
                            it.colorForCurrentTheme(context),
                        )
                    }
                    // A new model may change the row count and the view types, so the whole list
                    // is redrawn.
                    notifyDataSetChanged()
                }
                is SettingsViewModelResult.Updated -> {
                    // Only the listed rows are rebound. The count and view types are expected to
                    // match the previous model.
                    for (number in viewModelResult.updatedIndexes) {
                        notifyItemChanged(number.toInt())
                    }
                }
            }
        }
    }

    /**
     * Applies font, size, text color, background and all-caps from the button config. Group
     * buttons use this only when they carry their own uiConfig.
     */
    fun configureSettingsButtonStyle(button: Button, buttonUiConfig: ButtonUiConfig) {
        configureButtonStyle(
            button = button,
            typeface = buttonUiConfig.font.typeface,
            textSize = buttonUiConfig.font.size,
            textColor = buttonUiConfig.textColor,
            background = backgroundDrawable(buttonUiConfig.background),
            allCaps = buttonUiConfig.isAllCaps,
        )
    }

    ////////////////////////////
    // RecyclerView Adapter
    ////////////////////////////
    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    /**
     * A button group's type is its ordinal plus its button count. For a group type with ordinal k
     * and three buttons this gives k+3, and onCreateViewHolder turns that back into three button
     * bindings. A missing model or a null entry gives INVALID_TYPE.
     */
    override fun getItemViewType(position: Int): Int {
        val viewModel = viewModel ?: return RecyclerView.INVALID_TYPE
        val items = viewModel.items
        val item = items[position] ?: return RecyclerView.INVALID_TYPE
        return if (item is SettingsViewModelItem.ButtonGroup) {
            item.itemType.ordinal + item.items.size
        } else {
            item.itemType.ordinal
        }
    }

    /**
     * Called by UserProfile through the listener added in init.
     */
    override fun onAppConfigUpdated() {
        refresh()
    }

    ////////////////////////////
    // Life Cycle
    ////////////////////////////
    init {
        // Runs while viewModel is still null, so the busy view appears at once.
        refresh()
        userProfile.addAppConfigListener(this)
        // Only the legacy preferences are watched. The reference is kept so onDestroy can
        // unregister the same instance.
        prefs = AndroidVersionUtils.legacyPreferences(context)
        prefs?.registerOnSharedPreferenceChangeListener(this)
    }

    fun onDestroy() {
        // Unregisters the config and preference listeners and drops the preference reference.
        userProfile.removeAppConfigListener(this)
        prefs?.unregisterOnSharedPreferenceChangeListener(this)
        prefs = null
    }

    /**
     * Only the username key causes a refresh. A null key never matches.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if ("fi.selbenix.maggio.library.UserProfile.USERNAME" == key) {
            refresh()
        }
    }

    @Suppress("LongMethod", "ComplexMethod")
    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {
        val viewModel = viewModel ?: run {
            Log.warn { "No view model available" }
            return
        }
        val item = viewModel.items.getOrNull(position) ?: run {
            Log.warn { "No view model item found for position: $position, view model: $viewModel" }
            return
        }
        val uiDefaults = viewModel.uiDefaults
        when (item) {
            is SettingsViewModelItem.AppVersion -> {
                // Version rows clear their background, because a recycled holder could carry a
                // card background.
                holder.itemView.background = null

                // The cast depends on getItemViewType and onCreateViewHolder pairing each item
                // kind with its holder type.
                holder as SettingsItemHolder.AppVersion

                holder.binding.appVersionTextView.text = item.text
                holder.binding.appVersionTextView.setOnClickListener {
                    onButtonClick(item.button)
                }
            }
            is SettingsViewModelItem.ButtonGroup -> {
                uiDefaults.cardBackground?.let {
                    holder.itemView.background = backgroundDrawable(it)
                }

                holder as SettingsItemHolder.ButtonGroup
                // Hidden first so that a recycled holder does not keep an earlier group's title
                // when this group has none.
                holder.binding.extraSettingsTitle.visibility = View.GONE
                item.title?.let { title ->
                    holder.binding.extraSettingsTitle.let {
                        it.text = title
                        it.visibility = View.VISIBLE
                        // The item's own uiConfig wins over the page defaults as a whole object,
                        // even if its titleFont is null.
                        val titleFont = (item.uiConfig ?: uiDefaults).titleFont
                        if (titleFont != null) {
                            it.typeface = titleFont.typeface
                            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFont.size)
                        }
                        val titleColor = (item.uiConfig ?: uiDefaults).titleColor
                        if (titleColor != null) {
                            it.setTextColor(titleColor.toInt())
                        }
                    }
                }

                for ((index, buttonItem) in item.items.withIndex()) {
                    // The holder has as many bindings as the group had buttons when it was
                    // created, because that count is part of the view type.
                    val itemBinding = holder.items[index]
                    if (buttonItem is SettingsButton) {
                        itemBinding.button.let {
                            it.text = buttonItem.title
                            itemBinding.button.setOnClickListener {
                                onButtonClick(buttonItem)
                            }
                            itemBinding.button.isEnabled = buttonItem.isEnabled
                        }
                        buttonItem.uiConfig?.let {
                            configureSettingsButtonStyle(itemBinding.button, it)
                        }

                        itemBinding.button.visibility = View.VISIBLE
                        itemBinding.progressContainer.visibility = View.GONE
                        // Clears the listener left by a recycled progress row, so its cancel
                        // button no longer acts.
                        itemBinding.cancelButton.setOnClickListener(null)
                    } else if (buttonItem is SettingsButtonProgress) {
                        itemBinding.button.visibility = View.GONE
                        itemBinding.progressContainer.visibility = View.VISIBLE
                        itemBinding.progressBar.progress = buttonItem.progress
                        itemBinding.cancelButton.text = buttonItem.cancelButton.title
                        itemBinding.cancelButton.setOnClickListener {
                            onButtonClick(buttonItem.cancelButton)
                        }
                        buttonItem.cancelButton.uiConfig?.let {
                            configureTextButtonStyle(itemBinding.cancelButton, it)
                        }
                        itemBinding.cancelButton.isEnabled = buttonItem.cancelButton.isEnabled
                    }
                }

                // Set or hidden on every bind so a recycled card does not keep an old description.
                if (item.description != null) {
                    holder.binding.settingsItemGroupDescription.text = item.description
                    holder.binding.settingsItemGroupDescription.visibility = View.VISIBLE
                } else {
                    holder.binding.settingsItemGroupDescription.visibility = View.GONE
                }
            }
            is SettingsViewModelItem.Toggle -> {
                uiDefaults.cardBackground?.let {
                    holder.itemView.background = backgroundDrawable(it)
                }

                holder as SettingsItemHolder.Toggle

                holder.binding.settingsItemToggleDescription.text =
                    item.description

                holder.binding.settingsItemToggleToggle.let {
                    it.setToggleButtons(item.toggleStrings)
                    // The selection listener sends the chosen index to the storage or zoom
                    // handler, depending on the toggle type.
                    holder.binding.settingsItemToggleToggle.setSelectionListener {
                        when (item.toggleType) {
                            ToggleType.STORAGE_SELECTION -> {
                                onStorageSelection(it)
                            }
                            ToggleType.ZOOM_ADJUST -> {
                                onZoomLevelSelection(it)
                            }
                        }
                    }
                    // Applied after the buttons and listener are set, so it refers to the strings
                    // just assigned.
                    it.setSelected(item.selectedIndex)
                }

                holder.binding.settingsItemToggleTitle.let {
                    it.text = item.title
                    // Toggle titles always use the page defaults. Only the toggle control's font
                    // and indicator color come from the item's uiConfig.
                    uiDefaults.titleFont?.let { titleFont ->
                        it.typeface = titleFont.typeface
                        it.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFont.size)
                    }
                    uiDefaults.titleColor?.let { color ->
                        it.setTextColor(color.toInt())
                    }
                }

                item.uiConfig?.let {
                    it.toggleFont?.let { font ->
                        holder.binding.settingsItemToggleToggle.setTypeFace(
                            tf = font.typeface,
                            fontSize = font.size,
                        )
                    }
                    it.toggleSelectionColor?.let { color ->
                        holder.binding.settingsItemToggleToggle.setSelectedIndicatorColor(
                            color.toInt(),
                        )
                    }
                }
            }
        }
    }

    /**
     * Decodes the view type built in getItemViewType. Values equal to the TOGGLE or APP_VERSION
     * ordinals get those holders, and anything else is read as a button group.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {
        val type = SettingsItemType.values().getOrNull(viewType)
        when (type) {
            SettingsItemType.TOGGLE -> {
                val binding =
                    SettingsItemToggleBinding.inflate(inflater, parent, false)
                return SettingsItemHolder.Toggle(binding)
            }
            SettingsItemType.APP_VERSION -> {
                val binding =
                    SettingsItemAppVersionBinding.inflate(inflater, parent, false)
                return SettingsItemHolder.AppVersion(binding)
            }
            else -> {
                val buttonType = SettingsItemType.BUTTON_GROUP
                // We know we have (viewType - buttonType.ordinal) buttons in the buttonGroup
                if (viewType > buttonType.ordinal) {
                    val binding = MViewExtraSettingsCardBinding.inflate(
                        inflater,
                        parent,
                        false,
                    )
                    // Recovers the button count, for example (k+3) − k = 3 for a group with
                    // ordinal k.
                    val itemCount = viewType - buttonType.ordinal
                    val items = buildList<SettingsItemButtonBinding> {
                        for (i in 0 until itemCount) {
                            // Inflated without attaching and then added by hand, so the list order
                            // matches the order of the container's children.
                            val itemBinding = SettingsItemButtonBinding.inflate(
                                inflater,
                                binding.extraSettingsButtonContainer,
                                false,
                            )
                            add(itemBinding)
                            binding.extraSettingsButtonContainer.addView(itemBinding.root)
                        }
                    }
                    // The holder keeps the bindings so onBindViewHolder can index them by button
                    // position.
                    return SettingsItemHolder.ButtonGroup(binding, items)
                } else {
                    throw IllegalStateException("unknown item type or no buttons in group: $viewType")
                }
            }
        }
    }
}
