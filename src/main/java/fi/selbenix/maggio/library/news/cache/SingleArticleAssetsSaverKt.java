/*
 * Computes a square size for the news cache from the display resolution, using the longer display
 * side on both axes. For example, a 1080x2400 screen gives 2400x2400 in either orientation.
 */
package fi.selbenix.maggio.library.news.cache;

import android.content.Context;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;

import kotlin.jvm.internal.Intrinsics;

public final class SingleArticleAssetsSaverKt {
    public static final IntSize maxScreenSizeForNewsCache(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        IntSize displayResolution = Helpers.getDisplayResolution(context);
        int max = Math.max(displayResolution.width, displayResolution.height);
        return new IntSize(max, max);
    }
}
