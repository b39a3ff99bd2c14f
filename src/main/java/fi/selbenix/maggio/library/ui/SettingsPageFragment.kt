/*
 * Shows a settings screen as a fragment. A close button pops the last presented fragment, and the
 * toolbar's visibility and colors come from the arguments. A list is filled once a settings news
 * cache value arrives asynchronously. The arguments are written by newInstance and read back in
 * onCreateView under the same three keys. The subscription, the binding and the
 * SettingsViewController adapter last only as long as the view, and onDestroyView releases all
 * three.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import io.reactivex.disposables.CompositeDisposable

class SettingsPageFragment : Fragment(), ScrollableFragment {
    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Defaults to a hidden toolbar with the default background and foreground color groups.
         */
        fun newInstance(): SettingsPageFragment {
            return newInstance(
                false,
                ColorGroup.defaultBackground,
                ColorGroup.defaultForeground,
            )
        }

        fun newInstance(
            shouldShowToolbar: Boolean,
            toolBarColor: ColorGroup,
            toolBarTintColor: ColorGroup,
        ): SettingsPageFragment {
            return SettingsPageFragment()
                .apply {
                    // The keys here must match the ones read in onCreateView; both color groups
                    // are stored as Parcelables.
                    arguments =
                        Bundle().apply {
                            putBoolean(SHOW_TOOLBAR_KEY, shouldShowToolbar)
                            putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
                            putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)
                        }
                }
        }
    }

    /**
     * Holds the cache subscription; clear(), unlike dispose(), leaves it usable for a later view
     * of the same fragment.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * The getter re-reads the holder on each access, so onCreateView copies it once to give the
     * close label and the controller the same context.
     */
    private val localeContext get() = LocaleContextHolder.getLocaleContext()

    private var binding: MFragmentSettingsPageBinding? = null
    private var controller: SettingsViewController? = null

    /**
     * Always hands empty creation extras to view model factories that use this fragment's
     * defaults.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        state: Bundle?,
    ): View {
        val inflatedBinding = MFragmentSettingsPageBinding.inflate(inflater, container, false)

        val context = requireContext()
        val closeButton: Button = inflatedBinding.settingsCloseButton
        val toolbar = inflatedBinding.settingsToolbar
        val localeContext = this.localeContext
        inflatedBinding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        closeButton.setOnClickListener {
            Provider.fragmentPresenter.last { it.popFragment() }
        }

        arguments?.let {
            // The toolbar is only ever made visible here; when the flag is false it keeps the
            // visibility set by the layout.
            if (it.getBoolean(SHOW_TOOLBAR_KEY)) {
                toolbar.visibility = View.VISIBLE
            }
            // The typed getParcelable overload exists only from API 33 on
            val toolBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(TOOLBAR_COLOR_KEY) as? ColorGroup
            }
            val toolBarTintColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }
            // Colors are applied only when both groups decode; if, for example, the tint is
            // missing, neither the background nor the button text color changes.
            if (toolBarColor != null && toolBarTintColor != null) {
                toolbar.setBackgroundColor(toolBarColor.colorForCurrentTheme(context))
                closeButton.setTextColor(toolBarTintColor.colorForCurrentTheme(context))
            }
        }

        // The recycler view has no adapter until the cache emits. The controller receives the view
        // lifecycle scope, so its coroutines end with this view rather than with the fragment.
        Provider.settingsNewsCache.single.subscribeBy(
            onSuccess = { (settingsNewsCache) ->
                controller = SettingsViewController(
                    inflatedBinding,
                    requireActivity(),
                    localeContext,
                    UserProfile.nonNullInstance(requireContext()),
                    inflater,
                    viewLifecycleOwner.lifecycleScope,
                    settingsNewsCache,
                )
                inflatedBinding.settingsRecyclerView.apply {
                    // Turns off item change animations for this list.
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(this@SettingsPageFragment.context, RecyclerView.VERTICAL, false)
                    adapter = controller
                }
            },
        ).disposeIn(disposeBag)
        binding = inflatedBinding
        return inflatedBinding.root
    }

    override fun onDestroyView() {
        // The controller gets onDestroy before the reference is dropped. Clearing the bag
        // afterwards stops a late cache value from building a controller for a destroyed view.
        this.controller?.onDestroy()
        this.controller = null
        binding = null

        disposeBag.clear()
        super.onDestroyView()
    }

    override fun resetScroll() {
        // Does nothing when no view exists, because the binding is null then.
        binding?.settingsRecyclerView?.scrollToPosition(0)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Only a change to visible is reported, and the base implementation is not called.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }
}
