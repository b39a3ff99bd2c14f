/*
 * Exposes a feed section to expressions under two names. "backgroundColor" returns color variants
 * derived in the constructor from the section's background color, and "name" returns the section
 * name. A null section gives a null name, and variants built from a null color group. Any other
 * name gives null.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.maggio.library.news.NewsFeedSection;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class FeedSectionInfo implements EvaluationNamespace {
    private final NewsFeedSection feedSection;

    private final DisplayColorVariants colorVariants;

    public FeedSectionInfo(NewsFeedSection feedSection) {
        this.feedSection = feedSection;

        // Computed once here rather than on each lookup, so every "backgroundColor" lookup returns
        // the same object.
        this.colorVariants = DisplayColorVariants.Companion.fromColorGroup(feedSection != null ? feedSection.getBackgroundColor() : null);
    }

    @Override
    public Object value(List<String> path) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, path);
    }

    @Override
    public Object get(String name) {
        if (Intrinsics.areEqual(name, "backgroundColor")) {
            return this.colorVariants;
        } else {
            return Intrinsics.areEqual(name, "name") && this.feedSection != null ? this.feedSection.getName() : null;
        }
    }
}
