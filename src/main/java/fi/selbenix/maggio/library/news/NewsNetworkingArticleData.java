/*
 * Pairs a feed article with its downloaded bytes. The array is stored and returned as given, so
 * changes made through either reference are seen by all holders.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;

public final class NewsNetworkingArticleData {
    private final NewsArticleFeedArticle article;
    private final byte[] data;

    public NewsNetworkingArticleData(NewsArticleFeedArticle article, byte[] data) {
        Intrinsics.checkNotNullParameter(article, "article");
        Intrinsics.checkNotNullParameter(data, "data");
        this.article = article;
        this.data = data;
    }

    public final NewsArticleFeedArticle getArticle() {
        return this.article;
    }

    public final byte[] getData() {
        return this.data;
    }
}
