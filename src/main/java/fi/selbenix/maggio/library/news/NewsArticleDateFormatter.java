/*
 * Formats an article's date line by running both the publish date and the updated date through the
 * DateFormatter. The publish date alone is returned when either result is null or the two strings
 * are equal. Only when both dates format to different strings is the locale placeholder filled,
 * with the publish date first and the updated date second. The LocaleContext is looked up once in
 * the constructor and reused for every call.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public final class NewsArticleDateFormatter implements NewsArticleDateFormatting {
    private final DateFormatter dateFormatter;
    private final LocaleContext localeContext;

    public NewsArticleDateFormatter(DateFormatter dateFormatter) {
        Intrinsics.checkNotNullParameter(dateFormatter, "dateFormatter");
        this.dateFormatter = dateFormatter;
        LocaleContext localeContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        Intrinsics.checkNotNullExpressionValue(localeContext, "getLocaleContext(...)");
        this.localeContext = localeContext;
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleDateFormatting
    public String formatDate(NewsArticle article) {
        Intrinsics.checkNotNullParameter(article, "article");
        String formattedDate = this.dateFormatter.getFormattedDate(article.date);
        String formattedDate2 = this.dateFormatter.getFormattedDate(article.getUpdatedDate());
        // The formatted strings are compared, not the raw dates, so two different timestamps that
        // format identically produce a single date.
        return (formattedDate == null || formattedDate2 == null || Intrinsics.areEqual(formattedDate, formattedDate2)) ? formattedDate : this.localeContext.getString(R.string.ui_article_news_updated_data_placeholder, formattedDate, formattedDate2);
    }

    public final DateFormatter getDateFormatter() {
        return this.dateFormatter;
    }
}
