/*
 * Keeps news articles and their downloaded assets in a SQL database so they can be read offline,
 * and marks which section feeds keep each article. Each suspend method runs its database work
 * through withOuterScopeContext on the class's context, which by default is a single-thread
 * executor dispatcher. Writes that touch several tables run inside database.transaction so they
 * commit together. The cleanup methods follow one pattern: fill a temporary table, run a statement
 * against it, then drop it. vacuumNewsCache limits vacuuming to once every 24 hours by recording
 * the last run in SharedPreferences.
 */
package fi.selbenix.maggio.library.news.cache

import android.annotation.SuppressLint
import fi.selbenix.common.IntSize
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.stringWithoutQuery
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import java.util.concurrent.TimeUnit

/**
 * Silences lint's range check on getColumnIndex results passed straight to cursor getters; every
 * such read here sits inside a try block, so a failed read becomes null.
 */
@SuppressLint("Range")
class NewsCache(
    internal val database: NewsCacheDatabase = NewsCacheDatabase(NewsCacheDatabase.Location.Memory),
    private val context: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    private val clock: () -> Date = { Date() }
) {
    // The equality is overridden because a data class compares ByteArray by reference, so two
    // copies of the same article bytes would otherwise differ.
    data class CachedArticle(val id: NewsArticleIdentification, val data: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedArticle

            if (id != other.id) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            // Uses contentHashCode to stay consistent with contentEquals in equals, so that equal
            // articles hash alike.
            result = 31 * result + data.contentHashCode()
            return result
        }
    }

    // Like CachedArticle, it compares data by content; size is null when either dimension could
    // not be read.
    data class CachedAsset(val data: ByteArray, val contentType: String, val size: IntSize?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedAsset

            if (!data.contentEquals(other.data)) return false
            if (contentType != other.contentType) return false
            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + contentType.hashCode()
            result = 31 * result + (size?.hashCode() ?: 0)
            return result
        }
    }

    fun create() {
        // Forwards to the database; the read and write methods below expect whatever it sets up to
        // exist.
        database.create()
    }

    suspend fun readArticle(id: NewsArticleIdentification): CachedArticle? =
        context.withOuterScopeContext {
            val contentHash = id.contentHash

            // With a known hash, the exact version is read. Without one, the private overload
            // finds the latest stored hash and calls back here, so the recursion goes at most one
            // level deep.
            if (contentHash != null) {
                database.cursor(SqlStatements.articleReadSql, arrayOf(id.publisherId, contentHash)) {
                    val data = try {
                        // If the blob column cannot be read, data is null and the lambda yields
                        // null instead of a CachedArticle.
                        it.getBlob(it.getColumnIndex("article_feed_article"))
                    } catch (e: Throwable) {
                        null
                    }

                    data?.let {
                        CachedArticle(id, data)
                    }
                }
            } else readArticle(id.publisherId)
        }

    // Resolves the content hash of the latest stored version before reading the article
    private suspend fun readArticle(publisherId: String): CachedArticle? {
        val contentHashStatement = database.statement(SqlStatements.articleLatestVersionContentHashReadSql)
        contentHashStatement.bindString(1, publisherId)

        // A query failure and a null result both end in null, so an unknown publisher returns null
        // rather than throwing.
        val contentHash: String = try {
            contentHashStatement.simpleQueryForString()
        } catch (e: Throwable) {
            null
        } ?: return null

        return readArticle(NewsArticleIdentification(publisherId, contentHash))
    }

    suspend fun containsArticle(id: NewsArticleIdentification): Boolean =
        context.withOuterScopeContext {
            val contentHash = id.contentHash

            if (contentHash != null) {
                val result: Boolean? = try {
                    val statement = database.statement(SqlStatements.articleExistsSql)
                    statement.bindString(1, id.publisherId)
                    statement.bindString(2, contentHash)

                    // The statement's single long result is compared with 1L, so any other value
                    // counts as absent.
                    statement.simpleQueryForLong() == 1L
                } catch (e: Throwable) {
                    null
                }

                // Any exception while preparing or running the query is treated as "not cached".
                result ?: false
            } else readArticle(id.publisherId) != null
        }

    suspend fun asset(url: URL): CachedAsset? =
        context.withOuterScopeContext {
            try {
                database.cursor(SqlStatements.assetReadSql, arrayOf(url.toString())) {
                    val data = it.getBlob(it.getColumnIndex("data"))
                    val contentType = it.getString(it.getColumnIndex("content_type"))

                    // Width and height are read separately. If either read throws, that dimension
                    // is null and size stays null.
                    val width = try {
                        it.getInt(it.getColumnIndex("width"))
                    } catch (e: Throwable) {
                        null
                    }

                    val height = try {
                        it.getInt(it.getColumnIndex("height"))
                    } catch (e: Throwable) {
                        null
                    }

                    val size =
                        if (width != null && height != null) IntSize(width, height)
                        else null

                    CachedAsset(data, contentType, size)
                }
            } catch (e: Throwable) {
                null
            }
        }

    suspend fun largestAssetIgnoringQueryParameters(url: URL): CachedAsset? =
        context.withOuterScopeContext {
            try {
            database.cursor(
                SqlStatements.assetReadLargestSql,
                arrayOf(url.stringWithoutQuery())
            ) {
                val data = it.getBlob(it.getColumnIndex("data"))
                val contentType = it.getString(it.getColumnIndex("content_type"))

                val width = try {
                    it.getInt(it.getColumnIndex("width"))
                } catch (e: Throwable) {
                    null
                }

                val height = try {
                    it.getInt(it.getColumnIndex("height"))
                } catch (e: Throwable) {
                    null
                }

                val size = if (width != null && height != null) {
                    IntSize(width, height)
                } else {
                    null
                }

                CachedAsset(data, contentType, size)
            }
            } catch (e: Throwable) {
                null
            }
        }

    suspend fun saveAsset(
        articleId: NewsArticleIdentification,
        assetUrl: URL,
        contentType: String,
        imageSize: IntSize?,
        data: ByteArray
    ) {
        context.withOuterScopeContext {
            // The asset row and its article mapping are written in one transaction, so an asset is
            // never stored without its mapping or the reverse.
            database.transaction {
                val urlString = assetUrl.toString()

                val assetStatement = database.statement(SqlStatements.assetInsertSql)

                assetStatement.bindString(1, urlString)
                assetStatement.bindString(2, assetUrl.stringWithoutQuery())
                assetStatement.bindString(3, contentType)
                // A missing size binds NULL to both dimension columns, and asset() later reads
                // those back as a null size.
                if (imageSize != null) {
                    assetStatement.bindLong(4, imageSize.width.toLong())
                    assetStatement.bindLong(5, imageSize.height.toLong())
                } else {
                    assetStatement.bindNull(4)
                    assetStatement.bindNull(5)
                }
                assetStatement.bindBlob(6, data)

                assetStatement.execute()

                val articleAssetStatement = database.statement(SqlStatements.assetMappingInsertSql)

                articleAssetStatement.bindString(1, articleId.publisherId)
                // A null content hash is bound as an empty string here and in every other write in
                // this class, so rows saved without a hash share that key.
                articleAssetStatement.bindString(2, articleId.contentHash ?: "")
                articleAssetStatement.bindString(3, urlString)

                articleAssetStatement.execute()
            }
        }
    }

    suspend fun keepArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL, article: ByteArray) {
        context.withOuterScopeContext {
            val articleStatement = database.statement(SqlStatements.articleSaveSql)

            articleStatement.bindString(1, id.publisherId)
            articleStatement.bindString(2, id.contentHash ?: "")
            // Records the save time in whole seconds. deleteOrphanedArticles later binds the
            // current time in the same unit.
            articleStatement.bindLong(3, getNowSeconds())
            articleStatement.bindBlob(4, article)

            // These are two separate statements with no transaction, so if addOfflineRow fails the
            // article row stays saved without a section mark.
            articleStatement.execute()

            addOfflineRow(id, sectionUrl)
        }
    }

    suspend fun markArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL) {
        context.withOuterScopeContext {
            // The section mark is added first, then the stored article's save time is refreshed;
            // this assumes the article row already exists.
            addOfflineRow(id, sectionUrl)

            val updateStatement = database.statement(SqlStatements.articleUpdateSaveTimeSql)

            updateStatement.bindLong(1, getNowSeconds())
            updateStatement.bindString(2, id.publisherId)
            updateStatement.bindString(3, id.contentHash ?: "")

            updateStatement.execute()
        }
    }

    private fun addOfflineRow(id: NewsArticleIdentification, feedUrl: URL) {
        val offlineStatement = database.statement(SqlStatements.articleOfflineInsertSql)

        offlineStatement.bindString(1, id.publisherId)
        offlineStatement.bindString(2, id.contentHash ?: "")
        offlineStatement.bindString(3, feedUrl.toString())

        offlineStatement.execute()
    }

    suspend fun unmarkOffline(sectionUrl: URL, articlesNotIn: Collection<NewsArticleIdentification>) {
        context.withOuterScopeContext {
            database.transaction { database ->
                database.execSQL(SqlStatements.sectionFeedIdsTableDefinition)

                val idsInsertStatement = this@NewsCache.database.statement(SqlStatements.sectionFeedIdsInsertSql)

                articlesNotIn.forEach {
                    // Clears the previous row's bindings because a single compiled statement is
                    // reused for every identifier.
                    idsInsertStatement.clearBindings()

                    idsInsertStatement.bindString(1, it.publisherId)
                    idsInsertStatement.bindString(2, it.contentHash ?: "")

                    idsInsertStatement.execute()
                }

                val offlineDeleteStatement = this@NewsCache.database.statement(SqlStatements.articleUnmarkOfflineSql)

                // Only the section URL is bound. The identifiers reach the delete through the
                // temporary table filled above, which is empty when articlesNotIn is empty.
                offlineDeleteStatement.bindString(1, sectionUrl.toString())

                offlineDeleteStatement.execute()

                // Drops the temporary table inside the same transaction so the next call can
                // create it again.
                database.execSQL(SqlStatements.sectionFeedIdsTableDropSql)
            }
        }
    }

    suspend fun deleteOrphanedArticles() {
        context.withOuterScopeContext {
            database.transaction { database ->
                val articlesDeleteStatement = this@NewsCache.database.statement(SqlStatements.articleDeleteOrphanedSql)

                // Binds the current time in seconds as the cutoff for the article delete.
                articlesDeleteStatement.bindLong(1, getNowSeconds())

                articlesDeleteStatement.execute()

                // Runs after the article delete in the same transaction, so assets whose articles
                // were just removed are covered by this pass.
                database.execSQL(SqlStatements.deleteOrphanedAssetsSql)
            }
        }
    }

    suspend fun deleteUnknownSectionReferences(newsFeedUrls: Collection<URL>) {
        context.withOuterScopeContext {
            database.transaction { database ->
                database.execSQL(SqlStatements.sectionFeedUrlTableDefinition)

                val insertStatement = this@NewsCache.database.statement(SqlStatements.sectionFeedUrlsInsertSql)

                // Each known feed URL is stored as a string in the temporary table, which the
                // filter statement then compares against.
                newsFeedUrls.forEach {
                    insertStatement.clearBindings()
                    insertStatement.bindString(1, it.toString())
                    insertStatement.execute()
                }

                database.execSQL(SqlStatements.sectionFeedUrlFilterSql)
                database.execSQL(SqlStatements.sectionFeedUrlsTableDrop)
            }
        }
    }

    suspend fun deleteAll() {
        context.withOuterScopeContext {
            // The link tables are emptied before asset and article, and the transaction makes all
            // four deletes succeed or fail together.
            database.transaction { database ->
                database.execSQL("DELETE FROM article_to_asset")
                database.execSQL("DELETE FROM article_offline")
                database.execSQL("DELETE FROM asset")
                database.execSQL("DELETE FROM article")
            }
        }
    }

    suspend fun vacuum() {
        context.withOuterScopeContext {
            database.vacuum()
        }
    }

    val fileSize: Long?
        get() = database.getFileSize()

    // Integer division truncates, so 5,500 ms from the clock becomes 5 seconds.
    internal fun getNowSeconds(): Long = clock().time / 1000
}

fun vacuumNewsCache(preferences: SharedPreferences) {
    val prefsKey = "lastvacuumcachedate"
    val lastVacuum = preferences.getDate(prefsKey)
    // A missing stored date counts as 0, so the first call ever always vacuums.
    val lastVacuumMs = lastVacuum?.time ?: 0L

    val msInDay = TimeUnit.HOURS.toMillis(24)
    val now = Date().time

    // The check is strictly greater than 24 hours. For example, a vacuum 23 hours ago gives a
    // difference below msInDay, so it is skipped.
    if (now - lastVacuumMs > msInDay) {
        Log.debug { "Vacuuming news cache" }

        // The new date is saved before the vacuum is launched, so a failed or skipped vacuum still
        // waits another 24 hours.
        preferences.editAndApply {
            putDate(prefsKey, Date())
        }

        Scopes.main.launchWithOuterScope {
            // If the provider cannot supply the cache, the error is logged and newsCache is null,
            // so no vacuum runs.
            val newsCache = try {
                Provider.newsCache.single.valueOrThrow()
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            newsCache?.vacuum()
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuum" }
    }
}
