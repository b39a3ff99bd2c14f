/*
 * Shared setup for the Editions tab tests. It builds a temporary server data folder with an edited
 * app config and extra catalog SQL, loads a UserProfile from that config, starts the Editions SDK
 * over the server, and shows one tab's fragment from LibraryPageAdapter. provide swaps Provider
 * holders' subjects by reflection and records the old ones in savedSubjects, so restoreProviders
 * must run after each test to put them back in reverse order. The view helpers walk only visible
 * views, depth first, and pumpUntilShown advances the main looper until the visible texts pass a
 * check.
 */
package fi.selbenix.maggio.library.ui.editions

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.RedirectingNetworking
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.IssueCallbacks
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.SpringboardCallbacks
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * A copy of the stand-in server's data in a folder of the test's own, its app config changed by
 * [configure] (its addresses follow the server's port; the Editions SDK off and without the
 * config's Editions group, so that each variant adds the tabs it needs) and its catalog SQL
 * extended by [catalogSql].
 */
fun standInDataVariant(configure: JSONObject.() -> Unit, catalogSql: String = ""): File {
    // Each call gets a new temporary folder, so variants share no files; the caller deletes it
    // when done.
    val data = Files.createTempDirectory("standin-data").toFile()
    File("stubs/standin/data").copyRecursively(data)
    val config = File(data, "v4/appconfig")
    // The fixed local address in the config text becomes {base} before parsing, so the config's
    // addresses no longer name one port.
    config.writeText(JSONObject(config.readText().replace("http://127.0.0.1:8765/", "{base}")).apply {
        put("editions_sdk_enabled", false)
        val groups = getJSONArray("tab_groups")
        // first throws if no group is named Editions. remove returns the removed group, whose tab
        // list names the tabs to drop.
        val editions = groups.remove((0 until groups.length()).first { groups.getJSONObject(it).getString("name") == "Editions" }) as JSONObject
        val ids = editions.getJSONArray("tabs").let { tabs -> (0 until tabs.length()).map { tabs.getString(it) } }
        val tabs = getJSONArray("tabs_configuration")
        (tabs.length() - 1 downTo 0).filter { tabs.getJSONObject(it).optString("identifier", tabs.getJSONObject(it).getString("name")) in ids }.forEach { tabs.remove(it) }
    }.apply(configure).toString())
    // Appended, so the extra rows run after the catalog's own SQL.
    File(data, "editions/catalog/demo.sql").appendText(catalogSql)
    return data
}

/** Appends the tabs to the config's tabs_configuration, and a tab group "Editions" of them. */
fun JSONObject.addTabs(vararg tabs: String) {
    val list = getJSONArray("tabs_configuration")
    // Each tab is parsed, appended to the list and mapped to its identifier, or to its lowercased
    // name when it has none; the new group's tab list uses these.
    val identifiers = tabs.map { JSONObject(it) }.map { tab ->
        list.put(tab)
        tab.optString("identifier", tab.getString("name").lowercase())
    }
    getJSONArray("tab_groups").put(JSONObject().put("name", "Editions").put("type", "group").put("icon", "TabNews").put("tabs", JSONArray(identifiers)))
}

/**
 * The app config that the server serves, read into the user profile as the app start does, and
 * published in Provider ([restoreProviders] brings back what it held).
 */
fun userProfileFrom(app: Application, server: StandInServer): UserProfile {
    val json = String(server.read(File(server.dataDir(), "v4/appconfig")))
    // Dropping the cached profile lets nonNullInstance build a new one from the JSON stored on the
    // next line.
    UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, json).commit()
    // As an app whose preferred locale is English.
    LocaleContextHolder.configure(app, Locale.ENGLISH)
    return UserProfile.nonNullInstance(app).also {
        // onAppConfigUpdated runs on the fresh profile before it is published in
        // Provider.userProfile.
        it.onAppConfigUpdated()
        provide(Provider.userProfile) { set(it) }
    }
}

/**
 * Each holder with the subject it had before provide replaced it, in replacement order; kept for
 * the whole process and emptied by restoreProviders.
 */
private val savedSubjects = mutableListOf<Pair<Any, SingleSubject<*>>>()

/** Sets a Provider holder (set once per process otherwise) for this test. */
fun <H : Any> provide(holder: H, set: H.() -> Unit) {
    // The holder first gets a new empty subject, so set also works on a holder that an earlier
    // test already set; its previous subject is saved for restoreProviders.
    savedSubjects += holder to replaceSubject(holder, SingleSubject.create<Any>())
    holder.set()
}

/** The Provider holders that the test set as they were before; the profile instance is dropped. */
fun restoreProviders() {
    // Restores newest first, so a holder provided twice ends with the subject it had before its
    // first provide.
    savedSubjects.asReversed().forEach { (holder, subject) -> replaceSubject(holder, subject) }
    savedSubjects.clear()
    UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Puts the subject in a Provider holder (set once per process otherwise); gives the one it had. */
private fun replaceSubject(holder: Any, subject: SingleSubject<*>): SingleSubject<*> {
    // Both fields get the same subject, and the previous value is read from singleSubject only. A
    // holder lacking either field throws NoSuchFieldException.
    val fields = listOf("singleSubject", "single").map { holder.javaClass.getDeclaredField(it).apply { isAccessible = true } }
    val previous = fields[0].get(holder) as SingleSubject<*>
    fields.forEach { it.set(holder, subject) }
    return previous
}

/**
 * The Editions SDK as the app's start prepares it (MaggioStandaloneApp's ad manager and
 * entitlements provider, PrepareEditionsAction, the feed update after the launch), over the
 * server; the app's fixed server address is pointed at the server.
 */
fun startEditions(app: Application, profile: UserProfile, server: StandInServer): EditionsStandalone {
    // Clears any SDK instance left by an earlier test before a new one is created.
    EditionsHolder.instance = null
    val appConfig = profile.appConfig!!
    // One networking pointed at the server's base URL goes to the ad manager, the entitlements
    // fetcher and the SDK.
    val networking = RedirectingNetworking(server.baseUrl())
    val adManager = AdsPrivateApi.createAdManager(app, appConfig.richieAppId!!, StorageOption.INTERNAL, networking, true)
    val entitlementsProvider = EntitlementsProvider(
        EntitlementsEndpoint.create(appConfig.entitlementsUrl!!, appConfig.entitlementsMethod),
        UrlAsyncFactory(networking),
        DistFreeTokenGateway(profile),
        UserProfilePurchasedProductsGateway.INSTANCE,
        Gson(),
        EntitlementsAnalyticsDataStore(app, Gson()),
    ) { false }
    val standalone = EditionsStandalone(app.packageName, EditionsTokenProvider(entitlementsProvider), app, adManager, profile.zoomFactor, networking)
    var started: Boolean? = null
    // initialize runs in a coroutine on the main scope; pumpUntil drives the looper until it
    // answers, and check fails the test on false.
    Scopes.main.launch { started = standalone.initialize() }
    pumpUntil { started != null }
    check(started == true) { "Editions did not start" }
    provide(Provider.editionsStandalone) { set(standalone) }
    // The wait lasts until updateFlow has a replayed value, so the feed update has finished before
    // a tab is shown.
    standalone.updateFeed()
    pumpUntil { standalone.updateFlow.replayCache.isNotEmpty() }
    return standalone
}

/**
 * The swiper's page for the tab, as the swiper gets it (TabConfigurationProvider, with the special
 * tabs it adds) and LibraryPageAdapter makes it, shown in an activity.
 */
fun showTab(
    profile: UserProfile,
    identifier: String,
    editionsSdkEnabled: Boolean = true,
    activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get(),
): Pair<FragmentActivity, Fragment> {
    val adapter = LibraryPageAdapter(
        LocaleContext(activity, Locale.ENGLISH), activity.supportFragmentManager, activity, null,
        object : LibraryPageAdapter.Callbacks {
            override fun onPagesChanged(reset: Boolean) {}
        },
        "Editions", editionsSdkEnabled,
    )
    val special = SpecialTabConfig(null, 0)
    // Without a special tabs configuration in the config, three blank SpecialTabConfig entries
    // stand in.
    val specialTabs = profile.appConfig!!.specialTabsConfiguration ?: SpecialTabsConfiguration(special, special, special)
    // The provider holds this listener only through a WeakReference; the local val keeps it
    // reachable while this function runs.
    val listener = object : TabConfigurationProvider.UpdateListener {
        override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
            adapter.setTabConfigurations(tabConfigurations, specialTabs)
        }
    }
    // Given only this identifier, the adapter's position 0 is the requested tab. getItem(0) below
    // needs the listener to have set the adapter's configurations during this construction.
    TabConfigurationProvider(profile, WeakReference(listener), listOf(identifier))
    val fragment = adapter.getItem(0)
    // commitNow attaches the fragment at once, so callers can use requireView on the returned
    // fragment.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return activity to fragment
}

/** The texts that the shown views show. */
fun shownTexts(view: View): List<String> = when {
    // A hidden view hides its whole subtree. Buttons count because they are TextViews, empty texts
    // are dropped, and views that are neither a TextView nor a ViewGroup give nothing.
    view.visibility != View.VISIBLE -> emptyList()
    view is android.widget.TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The shown views, each before its children. */
fun shownViews(view: View): List<View> = when {
    view.visibility != View.VISIBLE -> emptyList()
    // Pre-order, so a parent comes before its children and the last match found by tap is the
    // deepest one.
    view is android.view.ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { shownViews(view.getChildAt(it)) }
    else -> listOf(view)
}

/** Taps the innermost shown view that hears taps and shows the text. */
fun tap(root: View, text: String) =
    shownViews(root).last { it.hasOnClickListeners() && shownTexts(it).contains(text) }.performClick()

/**
 * Runs the main looper, a frame (16 ms) at a time, until the texts that the view shows pass the
 * check (at most ten seconds).
 */
fun pumpUntilShown(view: View, done: (List<String>) -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done(shownTexts(view))) {
        // On timeout the error lists the texts visible at that moment, showing how far loading
        // got.
        if (System.currentTimeMillis() > deadline) throw AssertionError("shown: ${shownTexts(view)}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // The short real sleep lets work on other threads advance between looper steps.
        Thread.sleep(5)
    }
}

/** The library's host, as LibraryActivity is for these pages: it hears the taps. */
class LibraryHost : FragmentActivity(), IssueCallbacks, SignInCallbacks, SpringboardCallbacks {
    /**
     * Taps in arrival order as "issue <name>", "tab <mediaType>" or "pick <headline>"; bookmark
     * and sign-in callbacks record nothing.
     */
    val taps = mutableListOf<String>()
    override fun onIssueSelected(issue: CatalogEntry?, view: View, position: Int) { taps += "issue ${issue?.name}" }
    override fun onBookmarkSelected(maggioGuid: String, pageNumber: Int) {}
    override fun onSignIn(catalogEntry: CatalogEntry) {}
    override fun onSpringboardIssueSelected(mediaType: String) { taps += "tab $mediaType" }
    override fun onSpringboardEditorialPickSelected(editorialPick: EditorialPick) { taps += "pick ${editorialPick.headline}" }
}
