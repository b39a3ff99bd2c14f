package fi.selbenix.maggio.reader.model;

import androidx.annotation.Nullable;

/**
 * An entry of the table of contents: an article and the page it starts on.
 */
public final class Article {
    private final String title;
    @Nullable
    private final String kicker;
    @Nullable
    private final String description;
    @Nullable
    private final String author;
    private final Page page;

    public Article(String title, @Nullable String kicker, @Nullable String description, @Nullable String author, Page page) {
        this.title = title;
        this.kicker = kicker;
        this.description = description;
        this.author = author;
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getKicker() {
        return kicker;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    public Page getPage() {
        return page;
    }
}
