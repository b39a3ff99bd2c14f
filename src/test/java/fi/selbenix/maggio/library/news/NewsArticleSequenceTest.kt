/*
 * Runs a JavaScript sequence script through NewsArticleSequenceJavaScriptSource and a
 * JavaScriptRuntimeWrapper against a StandInServer. It checks the order of the batch and which
 * feed requests carry a bearer token. The script's nextBatch fetches the section feed named in
 * init_context and the feed of the third tab. It then returns every article but the opened one,
 * each put at the front of the list, so they come out in reverse feed order. Its given flag makes
 * the second call return an empty list, which ends the sequence.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsArticleSequenceTest {
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Gives the other articles of the section feed, newest-listed last; fetches the saved feed too. */
    private val script = """
        var given = false;
        function nextBatch() {
          if (given) { return "[]"; }
          given = true;
          var front = JSON.parse(JSON.parse(fetch(init_context.section_feed_url)).response.body);
          fetch(init_context.app_config.tabs_configuration[2].news_feed_config.url);
          var out = [];
          front.articles.forEach(function (a) {
            if (a.publisher_id != init_context.publisher_id) {
              out.unshift({publisher_id: a.publisher_id, top_section_name: init_context.navigation_source});
            }
          });
          return JSON.stringify(out);
        }
    """

    @Test
    fun `the sequence script orders the swiper from its section feed, fetched with the reader's token where the tab asks`() {
        val app = RuntimeEnvironment.getApplication()
        val config = standInUserProfile(app, server).appConfig!!
        // The gateway returns "reader-token", so any request the runtime authorizes carries that
        // token.
        val gateways = object : TokenGateway, PurchasedProductsGateway {
            override var token: String? = "reader-token"
            override var purchasedProducts: InAppPurchaseDescriptions? = null
        }
        // The last lambda always returns false. The gateways holding the token reach the runtime
        // only through this provider.
        val entitlementsProvider = EntitlementsProvider(
            EntitlementsEndpoint.create(server.baseUrl() + "entitlements", null),
            UrlAsyncFactory(URLDownloadQueue("sequence-test", app)),
            gateways, gateways, Gson(), EntitlementsAnalyticsDataStore(app, Gson()),
        ) { false }
        // This is the section feed the script reads through init_context.section_feed_url, so the
        // StandInServer must serve it.
        val frontUrl = server.baseUrl() + "news/feeds/front.json"
        // "city-budget-2027" is the opened article the script leaves out, and
        // SectionFront("Front") becomes the navigation_source the script copies into each member.
        val source = NewsArticleSequenceJavaScriptSource(
            script, config, JavaScriptRuntimeWrapper(config, CronetEngine.Builder(app).build(), entitlementsProvider),
            NavigationSource.SectionFront("Front"), "city-budget-2027", null, frontUrl, null, 1, emptyMap(),
            CoroutineScope(Dispatchers.Default), false,
        )

        // nextBatch is suspending, so runBlocking waits for the script and its fetches to finish.
        val batch = runBlocking { source.nextBatch() }

        // Because of unshift the expected order is the front feed's own order reversed, with
        // city-budget-2027 dropped. For example, a feed listing harbour-bridge-opens,
        // winter-storm-warning, museum-reopens yields exactly this list.
        assertEquals(listOf("museum-reopens", "winter-storm-warning", "harbour-bridge-opens"), batch.map { it.publisherId })
        // The value is what the script put in top_section_name from init_context.navigation_source
        // for SectionFront("Front").
        assertEquals("section_front", batch.first().topSectionName)
        // The feed of a tab that sends the authorization header is fetched with the reader's token.
        assertEquals("reader-token", server.requests().last { it.path == "/news/saved.json" }.bearerToken())
        // The section feed goes out without a token, so the header depends on the tab's setting,
        // not on the runtime alone.
        assertEquals(null, server.requests().last { it.path == "/news/feeds/front.json" }.bearerToken())
        // On the second call the given flag is already set, so the script returns "[]", which
        // parses to an empty list.
        assertEquals(emptyList<NewsArticleSequenceMember>(), runBlocking { source.nextBatch() })
    }
}
