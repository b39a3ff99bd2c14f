package fi.selbenix.maggio.library.ui.config;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.common.appconfig.ColorGroup;

import kotlin.jvm.internal.Intrinsics;

public final class BottomTabBarConfigurationKt {
    private static final float DEFAULT_FONT_SIZE = 11.0f;

    static final ColorGroup DEFAULT_ACTIVE_COLOR = new ColorGroup(-13395457);

    static final ColorGroup DEFAULT_INACTIVE_COLOR = new ColorGroup(-6710887);

    static final ColorGroup DEFAULT_SEPARATOR_COLOR = new ColorGroup(-2102279);

    static final ColorGroup DEFAULT_BACKGROUND_COLOR = ColorGroup.Companion.getDefaultBackground();
    private static final boolean DEFAULT_HIDE_TITLES = false;

    // Applies the typeface and size (in sp) to every TextView in the view hierarchy.
    static final void setTabBarFont(View view, Typeface typeface, float fontSize) {
        // Containers are only recursed into and never styled themselves, so every nested TextView
        // gets the font, however deep it sits.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View childAt = viewGroup.getChildAt(index);
                Intrinsics.checkNotNull(childAt);
                setTabBarFont(childAt, typeface, fontSize);
            }
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(typeface);
            // The size is in sp, so it follows the user's font scale. For example, 11 sp is larger
            // with bigger system text.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
    }
}
