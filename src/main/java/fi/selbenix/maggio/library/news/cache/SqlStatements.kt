/*
 * Holds every SQL string of the news cache as a compile-time constant: the schema, the reads and
 * writes of articles and assets, and clean-up statements that use two temporary tables filled per
 * call. The clean-ups depend on order. section_feed_ids must be created and filled before
 * articleUnmarkOfflineSql runs. Assets become orphans only after their articles are deleted, so
 * articleDeleteOrphanedSql must run before deleteOrphanedAssetsSql.
 */
package fi.selbenix.maggio.library.news.cache

/**
 * The SQL of the news cache (NewsCache, NewsCacheDatabase). Values are bound as parameters, in the
 * order NewsCache binds them. An article is keyed by publisher id and content hash (an empty
 * string when the hash is unknown). An article stays while it has offline rows (one per section
 * feed that keeps it) or while it is younger than articleKeepSeconds; an asset stays while an
 * article refers to it.
 */
object SqlStatements {
    /** How long an article without offline rows is kept after it was last saved. */
    private const val articleKeepSeconds = 24 * 60 * 60

    /**
     * SQLite turns foreign keys off by default on each connection, so this must run on every open
     * for the ON DELETE CASCADE of article_to_asset to take effect.
     */
    const val enableForeignKeys = "PRAGMA foreign_keys = ON"

    /**
     * The key is the pair, so several versions of one publisher id can be stored side by side, one
     * per content hash.
     */
    const val articleTableDefinition = "CREATE TABLE IF NOT EXISTS article (" +
        "publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, save_time INTEGER NOT NULL, " +
        "article_feed_article BLOB NOT NULL, PRIMARY KEY (publisher_id, content_hash))"

    /**
     * There is no foreign key to article, so offline rows may name an article that is not stored,
     * and deleting an article leaves them in place.
     */
    const val articleOfflineTableDefinition = "CREATE TABLE IF NOT EXISTS article_offline (" +
        "publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, section_url TEXT NOT NULL, " +
        "UNIQUE (publisher_id, content_hash, section_url))"

    const val articleOfflineArticleIdIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_offline_article_id ON article_offline (publisher_id, content_hash)"

    const val assetTableDefinition = "CREATE TABLE IF NOT EXISTS asset (" +
        "url TEXT PRIMARY KEY NOT NULL, url_no_query TEXT NOT NULL, content_type TEXT NOT NULL, " +
        "width INTEGER, height INTEGER, data BLOB NOT NULL)"

    /**
     * Only url cascades, and only from asset. Deleting an article leaves its mapping rows, which
     * then no longer keep the asset, because deleteOrphanedAssetsSql joins the mappings to
     * article.
     */
    const val articleToAssetTableDefinition = "CREATE TABLE IF NOT EXISTS article_to_asset (" +
        "publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, " +
        "url TEXT NOT NULL REFERENCES asset (url) ON DELETE CASCADE, " +
        "UNIQUE (publisher_id, content_hash, url))"

    const val articleToAssetUrlIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_to_asset_url ON article_to_asset (url)"

    const val articleToAssetArticleIdIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_to_asset_article_id ON article_to_asset (publisher_id, content_hash)"

    const val articleReadSql =
        "SELECT article_feed_article FROM article WHERE publisher_id = ? AND content_hash = ?"

    /**
     * The newest save wins; when two rows share a save_time, either one may be returned.
     */
    const val articleLatestVersionContentHashReadSql =
        "SELECT content_hash FROM article WHERE publisher_id = ? ORDER BY save_time DESC LIMIT 1"

    const val articleExistsSql =
        "SELECT EXISTS (SELECT 1 FROM article WHERE publisher_id = ? AND content_hash = ?)"

    const val assetReadSql = "SELECT data, content_type, width, height FROM asset WHERE url = ?"

    /**
     * Picks the largest stored size of one image across its query variants. A row without width or
     * height counts as area 0. For example, 800×600 (480000) beats both 400×300 (120000) and an
     * unsized row.
     */
    const val assetReadLargestSql = "SELECT data, content_type, width, height FROM asset " +
        "WHERE url_no_query = ? ORDER BY IFNULL(width * height, 0) DESC LIMIT 1"

    const val assetInsertSql = "INSERT OR REPLACE INTO asset " +
        "(url, url_no_query, content_type, width, height, data) VALUES (?, ?, ?, ?, ?, ?)"

    const val assetMappingInsertSql =
        "INSERT OR IGNORE INTO article_to_asset (publisher_id, content_hash, url) VALUES (?, ?, ?)"

    /**
     * Saving the same version again replaces its blob and resets save_time, which restarts its
     * keep period.
     */
    const val articleSaveSql = "INSERT OR REPLACE INTO article " +
        "(publisher_id, content_hash, save_time, article_feed_article) VALUES (?, ?, ?, ?)"

    /**
     * Refreshes only the timestamp. For example, with the current time at 100000, an article saved
     * before 13600 (100000 minus 86400) that has no offline rows is deleted, unless this moves its
     * save_time forward.
     */
    const val articleUpdateSaveTimeSql =
        "UPDATE article SET save_time = ? WHERE publisher_id = ? AND content_hash = ?"

    /**
     * IGNORE, together with the UNIQUE triple, makes marking the same article for the same section
     * twice harmless.
     */
    const val articleOfflineInsertSql =
        "INSERT OR IGNORE INTO article_offline (publisher_id, content_hash, section_url) VALUES (?, ?, ?)"

    /**
     * A TEMP table belongs to its connection. If the drop statement is skipped, rows left from an
     * earlier section stay and keep that section's articles marked.
     */
    const val sectionFeedIdsTableDefinition =
        "CREATE TEMP TABLE IF NOT EXISTS section_feed_ids (publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL)"

    const val sectionFeedIdsInsertSql = "INSERT INTO section_feed_ids (publisher_id, content_hash) VALUES (?, ?)"

    const val sectionFeedIdsTableDropSql = "DROP TABLE IF EXISTS section_feed_ids"

    /** Drops a section's offline rows of the articles that are no longer in section_feed_ids. */
    const val articleUnmarkOfflineSql = "DELETE FROM article_offline WHERE section_url = ? AND NOT EXISTS (" +
        "SELECT 1 FROM section_feed_ids AS s WHERE s.publisher_id = article_offline.publisher_id " +
        "AND s.content_hash = article_offline.content_hash)"

    /** Binds the current time in seconds. */
    const val articleDeleteOrphanedSql = "DELETE FROM article WHERE save_time < ? - $articleKeepSeconds " +
        "AND NOT EXISTS (SELECT 1 FROM article_offline AS o WHERE o.publisher_id = article.publisher_id " +
        "AND o.content_hash = article.content_hash)"

    /** Assets that no stored article refers to; their article_to_asset rows go with them. */
    const val deleteOrphanedAssetsSql = "DELETE FROM asset WHERE url NOT IN (SELECT m.url FROM article_to_asset AS m " +
        "JOIN article AS a ON a.publisher_id = m.publisher_id AND a.content_hash = m.content_hash)"

    /**
     * The same temporary-table pattern holds the current feed URLs; if this table is empty,
     * sectionFeedUrlFilterSql deletes every offline row.
     */
    const val sectionFeedUrlTableDefinition = "CREATE TEMP TABLE IF NOT EXISTS section_feed_urls (url TEXT NOT NULL)"

    const val sectionFeedUrlsInsertSql = "INSERT INTO section_feed_urls (url) VALUES (?)"

    /** Drops the offline rows of the sections that are no longer news feeds. */
    const val sectionFeedUrlFilterSql =
        "DELETE FROM article_offline WHERE section_url NOT IN (SELECT url FROM section_feed_urls)"

    const val sectionFeedUrlsTableDrop = "DROP TABLE IF EXISTS section_feed_urls"
}
