package fi.selbenix.maggio.library.news

import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.MergeAssetAccessFactory
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.driverFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsSectionFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    /** A fresh profile over the stand-in's app config, its addresses pointed at this test's server. */
    private fun profile(): UserProfile {
        val config = File("stubs/standin/data/v4/appconfig").readText().replace("127.0.0.1:8765", "127.0.0.1:${server.listeningPort}")
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, config).commit()
        UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return UserProfile.nonNullInstance(app)
    }

    private fun setUpNews() {
        AssetPackHolder.injectAssetPack(AssetPack("stubs/standin/data/assetpack", DisplayMetrics(), 1f))
        ConfigSelectorHolder.inject(ConfigSelector(AssetPackHolder.getAssetPackObservable()))
        val driverFactory = driverFactory()
        FeedStylingControllerHolder.setFactory { FeedStylingController(driverFactory) }
        val queue = URLDownloadQueue("news_feeds", app)
        NewsFeedProviderFactoryHolder.configure(
            newsFeedNetworkQueue = queue,
            mraidFileProvider = { null },
            maggioNewsDir = folder.newFolder("news").path,
            feedTransformer = null,
            feedUrlProvider = { null },
            mergeConfigProvider = { null },
            newsFeedProviderConfigProvider = { null },
            mergeCallerFactory = MergeCallerFactory(Single.just(AssetPack("stubs/standin/data/assetpack", DisplayMetrics(), 1f)).map(MergeAssetAccessFactory(MergeAssetAccess.Companion)), Schedulers.computation(), URLSingleFactory.make(queue)),
            editableFeedNames = null,
            beaconPoster = ImpressionBeaconPoster.makeURLDownloading(queue),
            applicationLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
                override fun onAppToBackground() {}
                override fun onAppToForeground() {}
            }),
            entitlementsProvider = null,
        )
    }

    @Test
    fun `a section link opens the section front with the feed at the section base URL`() {
        val profile = profile()
        setUpNews()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(android.R.id.content)
        Provider.fragmentPresenter.update(activity, FragmentPresenter(android.R.id.content, container, activity.supportFragmentManager))

        val opener = NewsSectionOpenerController(profile.appConfig?.newsConfig?.sectionBaseUrl).newSectionOpener()
        opener.openSection(UniversalLinkParserResult.SectionFrontUrl("sport.json", emptyMap()), NavigationSource.UniversalLink)

        pumpUntil { texts(container).contains("Derby ends level after late equaliser") }
        assertTrue(activity.supportFragmentManager.fragments.any { it is NewsSectionFragment })
        assertTrue(server.requests().any { it.path == "/news/feeds/sport.json" })
    }
}
