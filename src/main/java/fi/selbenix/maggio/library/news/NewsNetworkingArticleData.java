package fi.selbenix.maggio.library.news;

import kotlin.LazyKt__LazyKt;

/**
 * Pairs a feed article with its downloaded bytes. The array is stored and returned as given, not
 * copied.
 */
public final class NewsNetworkingArticleData {
    private final NewsArticleFeedArticle article;
    private final byte[] data;

    public NewsNetworkingArticleData(NewsArticleFeedArticle article, byte[] data) {
        LazyKt__LazyKt.checkNotNullParameter(article, "article");
        LazyKt__LazyKt.checkNotNullParameter(data, "data");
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
