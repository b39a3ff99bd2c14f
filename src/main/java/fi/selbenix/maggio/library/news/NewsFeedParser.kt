/*
 * Turns a news feed JSON string into a NewsFeed using the adapter-laden Gson, and also reads the
 * same text a second time as plain maps so that each article, nested children included, gets its
 * raw field values. The raw values have content HTML, photos and assets stripped out. Before raw
 * values are attached, top-level articles get their list index, and blank publisher ids are filled
 * from a generator, recursively. The feed's contentHash is the hex MD5 of the whole input. Parsing
 * throws on null input or on a feed with neither items nor an asset.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.security.MessageDigest
import java.util.Date
import java.util.UUID

object NewsFeedParser {

    /**
     * Feed-level Gson: NewsItem lists and items, dates, photos, article HTML bytes, asset lists
     * and color groups each go through their own adapter.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            TypeToken.getParameterized(List::class.java, NewsItem::class.java).type,
            NewsItemTypeArrayDeserializer(),
        )
        .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
        .registerTypeAdapter(Date::class.java, DateParser())
        .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
        .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
        .registerTypeAdapter(
            TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type,
            NewsAssetListDeserializer(),
        )
        .registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
        .create()

    fun emptyFeed(url: String = ""): NewsFeed {
        // The hash is built the same way as parseNewsFeed's contentHash but from empty input, so
        // every empty feed carries the same hash.
        return NewsFeed(url, toHex(md5("")), emptyList())
    }

    private fun getRawValuesFromArticles(
        result: MutableMap<String, MutableMap<String, Any?>>,
        articles: List<MutableMap<String, Any?>>,
    ) {
        if (articles.isEmpty()) {
            return
        }

        // Articles without a String id are skipped; on duplicate ids toMap keeps the later
        // article, and putAll overwrites keys already in result.
        result.putAll(
            articles.mapNotNull { article ->
                val id = article["id"] as? String ?: return@mapNotNull null
                id to article
            }.toMap(),
        )
    }

    private fun md5(input: String): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray encodes as UTF-8, so the hash depends on the exact characters of
        // the input.
        return digest.digest(input.toByteArray())
    }

    private fun parseRawArticleList(json: String): List<MutableMap<String, Any?>> {
        // A Gson with no adapters, so articles stay generic maps instead of typed objects.
        val gson = Gson()
        val articleMapType = object : TypeToken<ArticlesDocument>() {}
        val articlesDocument = gson.fromJson<ArticlesDocument>(json, articleMapType.type)

        // A document with no "articles" key yields an empty list rather than null.
        val articles = articlesDocument.articles ?: emptyList<MutableMap<String, Any?>>()
        removeHeavyFieldsFromArticles(articles)
        return articles
    }

    private fun prepareArticles(topArticles: List<NewsArticle>?, articleValues: Map<String, Map<String, Any?>?>) {
        topArticles ?: return

        for (article in topArticles) {
            // Stays null when the article's id had no raw entry.
            article.rawValues = articleValues[article.id]
            // Articles meant for an external browser drop their HTML content and content URL.
            if (article.externalBrowserUrl != null) {
                article.clearContentHTMLDocument()
                article.contentExternalUrl = null
            }

            @Suppress("UNCHECKED_CAST")
            val children: List<MutableMap<String, Any?>> =
                articleValues[article.id]?.get("children") as? List<MutableMap<String, Any?>> ?: emptyList()

            // Shadows the parameter with an id map of this article's raw children, so the
            // recursive call matches children only against their own siblings.
            val articleValues: MutableMap<String, MutableMap<String, Any?>> = mutableMapOf()
            getRawValuesFromArticles(articleValues, children)
            prepareArticles(article.children, articleValues)
        }
    }

    private fun removeHeavyFieldsFromArticles(articleList: List<MutableMap<String, Any?>>?) {
        articleList ?: return
        for (article in articleList) {
            // Keeps the bulky fields out of rawValues; nested children are stripped the same way
            // below.
            article.remove("content_html_document")
            article.remove("photos")
            article.remove("assets")

            @Suppress("UNCHECKED_CAST")
            removeHeavyFieldsFromArticles(
                article["children"] as? List<MutableMap<String, Any?>>,
            )
        }
    }

    private fun toHex(bytes: ByteArray): String {
        return bytes.joinToString("") {
            // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned,
            // e.g. -1 gives "ff", so a 16-byte digest gives 32 characters.
            java.lang.String.format("%02x", it)
        }
    }

    @Throws(Exception::class)
    fun parseNewsFeed(json: String?): NewsFeed {
        // By default, each article missing a publisher id gets a fresh random UUID.
        return parseNewsFeed(json) { UUID.randomUUID().toString() }
    }

    fun singleArticleGson(): Gson {
        // Same adapters as the feed Gson, minus the NewsItem and ColorGroup ones.
        return GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateParser())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
            .registerTypeAdapter(
                TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type,
                NewsAssetListDeserializer(),
            )
            .create()
    }

    @Throws(Exception::class)
    fun parseNewsFeed(json: String?, publisherIdGenerator: () -> String?): NewsFeed {
        json ?: throw Exception("Null JSON")

        // The raw-map pass and the typed parse below each read the whole JSON separately.
        val articleValues = parseRawArticleList(json)

        val articleValuesMap: MutableMap<String, MutableMap<String, Any?>> = mutableMapOf()
        getRawValuesFromArticles(articleValuesMap, articleValues)

        val feed = gson.fromJson(json, NewsFeed::class.java)
        // Indexes and publisher ids are set on the typed objects before raw values are attached.
        feed.items?.let { newsItems ->
            addIndexesToArticles(newsItems)
            addPublisherIdToArticles(newsItems, publisherIdGenerator)
        }

        val topArticles = feed.items?.filterIsInstance<NewsArticle>() ?: emptyList()
        // A feed with neither items nor an asset is an error; with hard assertions on, it throws
        // AssertionError before any logging.
        if (feed.items == null && feed.asset == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Feed does not have articles or asset" }
            DebugUtils.printStackTrace(2)
            throw Exception("Feed does not have articles or asset")
        }

        prepareArticles(topArticles, articleValuesMap)
        // The hash covers the exact input text, so even whitespace changes alter it.
        return feed.copy(contentHash = toHex(md5(json)))
    }

    /** Each article's place in the feed's list, ads counted, as the layout refers to it. */
    private fun addIndexesToArticles(items: List<NewsItem>) {
        // Non-articles still use up an index, e.g. [article, ad, article] gives the articles 0 and
        // 2.
        items.forEachIndexed { index, item -> (item as? NewsArticle)?.originalIndex = index }
    }

    /** Articles (children included) that came without a publisher id get one from the generator. */
    private fun addPublisherIdToArticles(items: List<NewsItem>, publisherIdGenerator: () -> String?) {
        for (article in items.filterIsInstance<NewsArticle>()) {
            // Blank also covers whitespace-only ids; a null from the generator leaves the id as it
            // was.
            if (article.publisherId.isBlank()) {
                publisherIdGenerator()?.let { article.publisherId = it }
            }
            article.children?.let { addPublisherIdToArticles(it, publisherIdGenerator) }
        }
    }
}
