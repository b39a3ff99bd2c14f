/*
 * An empty frame container for a news list entry, reused under the identifier "newsitem".
 * prepareForReuse does nothing, so any child views stay when the view is reused.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class NewsItemView extends FrameLayout implements ReusableObject {
    public NewsItemView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public String getReuseIdentifier() {
        return "newsitem";
    }

    @Override
    public void prepareForReuse() {
    }
}
