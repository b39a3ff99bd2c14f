/*
 * Builds the push notification settings screen: a master switch, a topics description and one
 * switch per topic. onCreate collects the notifications manager, user profile and push config from
 * Provider and wraps them in an interactor, registering itself as its listener. If any of them is
 * missing, the interactor is never set and the screen shows only its static views. Each view
 * model, whether pulled in onStart or pushed after a change, refreshes the views and swaps in a
 * new topics adapter. Toggles go back to the interactor, which posts the next model.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinator

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
    /**
     * Read from Provider on every access; when it is null, dismissFragment does nothing.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value as NavigationCoordinator?

    private fun dismissFragment() {
        navigationCoordinator?.closePushNotificationSettingsUI()
    }

    /**
     * View models created through this fragment's default factory get no creation extras.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * The arguments bundle is empty, but it is still attached so the fragment always has one.
         */
        fun newInstance(): Fragment {
            val arguments = Bundle()
            val fragment: Fragment = PushNotificationSettingsFragment()
            fragment.setArguments(arguments)
            return fragment
        }
    }

    private lateinit var interactor: PushNotificationSettingsInteractor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each early return here leaves interactor uninitialized, so every later use must check
        // isInitialized first.
        val context = getContext() ?: return

        val notificationsManager = Provider.notificationsManager.get() as NotificationsManager?
            ?: return

        val pushSettings = UserProfile.newInstance(context) ?: return

        val pushNotificationConfigProvider = Provider.pushNotificationConfigProvider.get() as IPushNotificationConfigProvider?
            ?: return

        val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig ?: return
        interactor = PushNotificationSettingsInteractor(notificationsManager, PushNotificationSettings(pushSettings, pushNotificationConfig), pushNotificationConfig)
        // addListener posts a model at once, but no view exists yet, so updateViews returns early;
        // onStart fills the views instead.
        interactor.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)

        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return null
        val topicsDarkBackground = view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background) ?: return null

        topicsList.layoutManager = object : LinearLayoutManager(getContext()) {}

        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)
        // The guard is needed because onCreate may have returned before creating the interactor.
        masterSwitch.setOnCheckedChangeListener { _, checked -> if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(checked) }

        // Tapping the dimmed area around the panel closes the screen the same way the close button
        // does.
        topicsDarkBackground.setOnClickListener {
            dismissFragment()
        }
        setupCloseButton(view)

        localizeViews(view)

        return view
    }

    private fun setupCloseButton(view: View) {
        val closeButton = view.findViewById<Button>(R.id.m_push_notification_settings_close_button)
        closeButton.setOnClickListener {
            dismissFragment()
        }
    }

    private fun localizeViews(view: View) {
        view.findViewById<Switch>(R.id.push_notifications_ui_master_switch).text = LocaleContextHolder.localeContext.getString(R.string.ui_enable_push_notifications)
    }

    override fun onStart() {
        super.onStart()
        if (!::interactor.isInitialized) return
        // Pulls the current model because the update posted during onCreate arrived before the
        // view existed.
        updateViews(interactor.viewModel())
    }

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        updateViews(viewModel)
    }

    private fun updateViews(model: PushNotificationSettingsInteractor.ViewModel) {
        val view = getView() ?: return
        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch) ?: return
        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return

        masterSwitch.isChecked = model.masterSwitchOn
        view.findViewById<TextView>(R.id.push_notifications_ui_topics_description).text = model.topicsDescription

        val inflater = getLayoutInflater()
        // A new adapter is built for each model, so the topic rows are always bound from the
        // latest snapshot.
        topicsList.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return model.topics.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
                return ViewHolder(itemView)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val itemView = holder.itemView
                var switch = itemView.findViewById<Switch>(R.id.push_notification_topic_switch)
                                     ?: return

                val description = itemView.findViewById<TextView>(R.id.push_notification_topic_description)
                                          ?: return

                val topic = model.topics[position]
                switch.text = topic.name
                // topic.enabled mirrors the master switch, so topic switches become inactive while
                // it is off.
                switch.isEnabled = topic.enabled
                // The old listener is removed first so that setting isChecked on a reused row does
                // not report a change for the topic it showed before.
                switch.setOnCheckedChangeListener(null)
                switch.isChecked = topic.checked
                description.text = topic.description

                // interactor is already initialized here, because this adapter only exists once a
                // model has come from it.
                switch.setOnCheckedChangeListener { buttonView, isChecked ->
                    interactor.setTopicEnabled(topic.id, isChecked)
                }
            }
        }
    }

}
