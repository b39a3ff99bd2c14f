/*
 * Holds the swiper entries for a fixed set of articles: the constructor turns each article of the
 * content into an Article entry, and the list stays as built. Sections and tab ids come straight
 * from the content, so front-tab updates follow the content's own mapping. Page-shown and removal
 * calls change nothing, and unlike the script-driven sequence it has no event callback.
 */
package fi.selbenix.maggio.library.news;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * A fixed entry list built once from ArticleSwiperContent. managesAds is never set, so it stays
 * false.
 */
public final class NewsArticleFragmentArticlesSwiper implements NewsArticleFragmentArticles {
    private boolean managesAds;
    private final ArticleSwiperContent swiperContent;
    private List<? extends SwiperEntry> swiperEntries;

    /**
     * A null content throws from checkNotNullParameter before anything is built.
     */
    public NewsArticleFragmentArticlesSwiper(ArticleSwiperContent articleSwiperContent) {
        Intrinsics.checkNotNullParameter(articleSwiperContent, "swiperContent");
        this.swiperContent = articleSwiperContent;
        // One Article entry per article, in getArticles() order, each given an empty string as its
        // second argument.
        List articles = articleSwiperContent.getArticles();
        ArrayList arrayList = new ArrayList();
        Iterator it = articles.iterator();
        while (it.hasNext()) {
            arrayList.add(new SwiperEntry.Article(new NewsArticleIdentification((NewsArticle) it.next()), ""));
        }
        this.swiperEntries = arrayList;
    }

    /**
     * There is nothing more to load, so showing a page changes nothing.
     */
    @Override // fi.selbenix.maggio.library.news.NewsArticleFragmentArticles
    public void didShowEntryAt(int index) {
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleFragmentArticles
    public List<SwiperEntry> entries() {
        // Every call returns the same list, so the adapter's count never changes.
        return (List<SwiperEntry>) this.swiperEntries;
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleFragmentArticles
    public boolean getManagesAds() {
        return this.managesAds;
    }

    public final ArticleSwiperContent getSwiperContent() {
        return this.swiperContent;
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleFragmentArticles
    public List<TocViewEntry> getSections() {
        return this.swiperContent.getSections();
    }

    /**
     * The index is ignored, and an out-of-range index raises no error.
     */
    @Override // fi.selbenix.maggio.library.news.NewsArticleFragmentArticles
    public void removeEntry(int index) {
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleFragmentArticles
    public String tabIdForArticle(NewsArticle newsArticle) {
        Intrinsics.checkNotNullParameter(newsArticle, "article");
        return this.swiperContent.tabIdForArticle(newsArticle);
    }
}
